/*
 * Plays single holes of one-player rounds through the emulator. It checks the score banner, prize
 * money and best strokes, and that a full straight swing without wind lands near the reach the map
 * draws. Water and out-of-bounds penalties are set up by placing the ball and calling endShot
 * directly. A round with no hole chosen is refused.
 */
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
		// playHole returns 23 here; the two-player round ends on 24.
		assertEquals(23,Game.playHole(m));
		int taken=m.strokes[4];
		assertTrue(taken>=1);
		assertEquals(m.scoreName(taken,3),m.banner);
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,26);
		// Once the round is over, no hole is current, hence -1.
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
	public void aFullStraightSwingStopsAtTheReachTheMapDraws() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		GolfCourseCanvas c=m.canvas;
		Game.open(m,2);
		Game.chooseHoles(m,new int[]{1});
		Game.waitFor(m,9);
		// no wind; the map and the 3D marker put the reach at estimateDistance() * 2/5 of 256 units
		c.winds[0]=0;
		int est=c.estimateDistance();
		// For example, an estimate of 250 gives a reach of 100, which is then laid along the aim
		// angle from the ball.
		int reach=(est<<1)/5;
		int targetX=c.ballX[0]+(reach*GolfCourseCanvas.sinDeg(c.aimAngles[0])>>2);
		int targetY=c.ballY[0]-(reach*GolfCourseCanvas.cosDeg(c.aimAngles[0])>>2);
		int toHole=JavaGolfMIDlet.distance(c.holeX-c.ballX[0],c.holeY-c.ballY[0])>>8;
		Game.swing(m);
		Game.waitFor(m,9);
		int off=JavaGolfMIDlet.distance(c.ballX[0]-targetX,c.ballY[0]-targetY)>>8;
		// The ball may miss the target by less than a tenth of the estimate: with an estimate of
		// 200, up to 19 yards.
		assertTrue(off+" yd off the reach of "+est,off*10<est);
		// the HUD's distance to the hole drops by about the club's yards
		int left=JavaGolfMIDlet.distance(c.holeX-c.ballX[0],c.holeY-c.ballY[0])>>8;
		assertEquals(toHole-est,left,est/10);
		Game.quitRound(m);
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
		c.safeX[0]=teeX+(12<<8);
		c.safeY[0]=teeY;
		c.ballX[0]=48<<8;
		c.ballY[0]=22<<8;
		c.updateSurface();
		assertEquals(3,c.surfaceType);
		// endShot counts the stroke and moves the ball back to the safe point, with banner text
		// 27.
		m.endShot();
		assertEquals(1,m.strokes[0]);
		assertEquals(teeX+(12<<8),c.ballX[0]);
		assertEquals(m.getText(27),m.banner);
		// out of bounds: back where the shot started
		c.shotStartX[0]=c.ballX[0];
		c.shotStartY[0]=c.ballY[0];
		// 20 units past the course's right bound gives surface type -2.
		c.ballX[0]=(c.boundsMaxX+20)<<8;
		c.updateSurface();
		assertEquals(-2,c.surfaceType);
		m.endShot();
		assertEquals(2,m.strokes[0]);
		// The shot started where the water penalty left the ball, so it returns to the safe point
		// again.
		assertEquals(teeX+(12<<8),c.ballX[0]);
		assertEquals(teeY,c.ballY[0]);
		assertEquals(m.getText(28),m.banner);
		Game.waitFor(m,9);
		Game.quitRound(m);
		assertEquals(-1,m.currentHoles[0]);
	}

	@Test
	public void noHoleChosenIsRefused() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		Game.open(m,2);
		// An empty choice stays on the hole grid, screen 3, with banner text 20.
		Game.chooseHoles(m,new int[0]);
		assertEquals(3,m.screenState);
		assertEquals(m.getText(20),m.banner);
		Game.left(m);
	}
}
