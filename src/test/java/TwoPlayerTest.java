/*
 * Plays one hole of a two-player round, checking whose turn follows the tee shot and the result
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TwoPlayerTest
{
	@Test
	public void twoPlayersTakeTurnsToTheCup() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		Game.open(m,3);
		Game.chooseHoles(m,new int[]{4});
		Game.waitFor(m,9);
		assertEquals(2,m.canvas.ballIndex);
		assertEquals(0,m.canvas.currentPlayer);
		Game.swing(m);
		// after the tee shot the farther ball, player 2's on the tee, plays
		Game.waitFor(m,15);
		assertEquals(1,m.canvas.currentPlayer);
		assertEquals(m.canvas.teeX,m.canvas.ballX[2]);
		assertTrue(m.canvas.ballX[4]!=m.canvas.teeX);
		// Player rows start at 2*18 and 4*18, so hole 4 is at indexes 40 and 76.
		assertEquals(1,m.strokes[36+4]);
		assertEquals(0,m.strokes[72+4]);
		Game.key(m,Canvas.FIRE);
		assertEquals(24,Game.playHole(m));
		int p1=m.strokes[36+4], p2=m.strokes[72+4];
		assertTrue(p1>=1&&p2>=1);
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,26);
		// A tie shows text 61; otherwise text 60 names the player with fewer strokes.
		String result=p1==p2?m.getText(61):JavaGolfMIDlet.formatText(m.getText(60),p1<p2?"1":"2");
		assertEquals(result,new String(m.sprites[0].chars).trim());
		Game.key(m,Canvas.FIRE);
	}
}
