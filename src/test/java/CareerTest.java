/*
 * Drives the career screens through the emulator. The first test buys skill levels in the shop,
 * screen 6, and checks that its buy command, id 115, disappears once the next level costs more
 * than the money left. The second checks that a tier, reached on screen 37, opens only at a
 * total-earnings threshold. It then plays that tier's three-hole round, which pays prize money and
 * marks the tier completed. Each test starts and ends at the shared MIDlet's main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CareerTest
{
	@Test
	public void skillsAreBoughtWhileTheMoneyLasts() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		GolfCourseCanvas c=m.canvas;
		int before=c.estimateDistance();
		// 22499 pays for the first level at 7500 and leaves 14999, one short of the second level's
		// 15000.
		m.money=7500+15000-1;
		Game.open(m,5);
		Game.waitFor(m,6);
		assertEquals(115,c.secondaryCommandId);
		Game.right(m);
		assertEquals(1,c.skillLevels[0]);
		assertEquals(14999,m.money);
		assertTrue(c.estimateDistance()>before);
		// the next level costs 15000: no buy key
		assertEquals(-1,c.secondaryCommandId);
		// page 1: 5000 a level
		Game.key(m,Canvas.RIGHT);
		assertEquals(115,c.secondaryCommandId);
		Game.key(m,Canvas.DOWN);
		// Moving up and back down makes the screen read this row again, now at level 9, where no
		// buy key is offered.
		c.skillLevels[5]=9;
		Game.key(m,Canvas.UP);
		Game.key(m,Canvas.DOWN);
		assertEquals(-1,c.secondaryCommandId);
		Game.key(m,Canvas.UP);
		Game.right(m);
		// 14999 minus this page's 5000 a level leaves 9999.
		assertEquals(1,c.skillLevels[4]);
		assertEquals(9999,m.money);
		Game.left(m);
	}

	@Test
	public void theFirstTierOpensAt40000AndItsRivalIsBeaten() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		GolfCourseCanvas c=m.canvas;
		m.money=0;
		// One below the 40000 threshold, so screen 37 offers no command.
		m.totalEarnings=39999;
		Game.open(m,4);
		Game.waitFor(m,37);
		assertEquals(-1,c.secondaryCommandId);
		Game.left(m);
		m.totalEarnings=160000;
		Game.open(m,4);
		Game.waitFor(m,37);
		assertEquals(181,c.secondaryCommandId);
		// the second tier needs the first one won
		Game.key(m,Canvas.RIGHT);
		assertEquals(-1,c.secondaryCommandId);
		Game.key(m,Canvas.LEFT);
		Game.right(m);
		Game.waitFor(m,9);
		assertEquals(1,c.ballIndex);
		// The 18 slots from index 90 get 15 strokes a hole, so the test's straight swings win the
		// round.
		for(int i=0;i<18;i++)
			m.strokes[90+i]=15;
		for(int hole=0;hole<3;hole++)
		{
			assertEquals(hole,m.currentHoles[1]);
			Game.playHole(m);
			Game.key(m,Canvas.FIRE);
			// The first two holes pass through screen 14 to the next hole; the last one leads to
			// screen 26.
			if(hole<2)
			{
				Game.waitFor(m,14);
				Game.key(m,Canvas.FIRE);
			}
		}
		Game.waitFor(m,26);
		assertEquals(20000,m.money);
		// The round pays 20000: money goes from 0 to 20000 and earnings from 160000 to 180000.
		assertEquals(180000,m.totalEarnings);
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,41);
		assertEquals(1,m.completedFlags[0]);
		assertEquals(1,m.ownedItems);
		assertEquals(0,c.medalOffsets[1]);
		assertEquals(8,m.sprites[1].mode);
		Game.right(m);
		Game.waitFor(m,6);
		assertEquals(10,m.sprites[1].mode);
		Game.left(m);
	}
}
