import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest
{
	@Test
	public void aHoleIsPlayedToTheCupAndScored() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		Game.open(m,2);
		Game.chooseHoles(m,new int[]{4});
		assertEquals(4,m.currentHoles[0]);
		assertEquals(23,Game.playHole(m));
		int taken=m.strokes[4];
		assertTrue(taken>=1);
		assertEquals(m.scoreName(taken,3),m.banner);
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,26);
		assertEquals(-1,m.currentHoles[0]);
		assertEquals(6,m.sprites[1].mode);
		assertEquals(taken,m.bestStrokes[4]);
		// prize money: 1000 a stroke under par + 3
		assertEquals(Math.max(0,6-taken)*1000,m.money);
		assertEquals(m.money,m.totalEarnings);
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,2);
	}

	@Test
	public void noHoleChosenIsRefused() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		Game.open(m,2);
		Game.chooseHoles(m,new int[0]);
		assertEquals(3,m.screenState);
		assertEquals(m.getText(20),m.banner);
		Game.left(m);
	}
}
