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
	public void waterAndOutOfBoundsCostAStrokeAndPutTheBallBack() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		GolfCourseCanvas c=m.canvas;
		Game.open(m,2);
		Game.chooseHoles(m,new int[]{0});
		Game.waitFor(m,9);
		int teeX=c.ballX[0], teeY=c.ballY[0];
		// the ball stops in the pond of hole 1: back to the last dry point
		c.safeX[0]=teeX+(30<<8);
		c.safeY[0]=teeY;
		c.ballX[0]=120<<8;
		c.ballY[0]=55<<8;
		c.updateSurface();
		assertEquals(3,c.surfaceType);
		m.endShot();
		assertEquals(1,m.strokes[0]);
		assertEquals(teeX+(30<<8),c.ballX[0]);
		assertEquals(m.getText(27),m.banner);
		// out of bounds: back where the shot started
		c.shotStartX[0]=c.ballX[0];
		c.shotStartY[0]=c.ballY[0];
		c.ballX[0]=(c.boundsMaxX+20)<<8;
		c.updateSurface();
		assertEquals(-2,c.surfaceType);
		m.endShot();
		assertEquals(2,m.strokes[0]);
		assertEquals(teeX+(30<<8),c.ballX[0]);
		assertEquals(teeY,c.ballY[0]);
		assertEquals(m.getText(28),m.banner);
		Game.waitFor(m,9);
		Game.left(m);
		Game.waitFor(m,5);
		Game.key(m,Canvas.DOWN);
		Game.key(m,Canvas.DOWN);
		Game.right(m);
		Game.waitFor(m,18);
		Game.right(m);
		assertEquals(-1,m.currentHoles[0]);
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
