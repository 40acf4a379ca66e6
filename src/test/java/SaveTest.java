/*
 * Checks that a new player's save on disk keeps money, a bought skill level, best strokes and the
 * option bits across a restart.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void progressAndOptionsAreThereAfterARestart() throws Exception
	{
		JavaGolfMIDlet m=Game.launchNewPlayer();
		m.money=10000;
		m.bestStrokes[3]=4;
		Game.open(m,5);
		Game.waitFor(m,6);
		Game.right(m);
		Game.left(m);
		Game.open(m,6);
		Game.waitFor(m,4);
		Game.key(m,Canvas.FIRE);
		assertEquals(1,m.settings);
		assertEquals(56,m.menuItems[0]);
		Game.key(m,Canvas.DOWN);
		Game.key(m,Canvas.FIRE);
		assertEquals(3,m.settings);
		assertEquals(58,m.menuItems[3]);
		m.destroyApp(true);

		JavaGolfMIDlet again=Game.launch("file");
		// 10000 minus 7500 for the first skill level leaves 2500.
		assertEquals(2500,again.money);
		assertEquals(1,again.canvas.skillLevels[0]);
		assertEquals(3,again.settings);
		assertEquals(4,again.bestStrokes[3]);
	}
}
