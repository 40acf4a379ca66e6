/*
 * Checks that the game starts at the main menu and that the menu selection moves and wraps. The
 * leave command opens screen 17, whose left key goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsToTheMenuWhichMovesAndAsksBeforeLeaving() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		assertEquals(1,m.itemCount);
		assertEquals(0,Game.selected(m));
		assertEquals(181,m.canvas.secondaryCommandId);
		Game.key(m,Canvas.DOWN);
		assertEquals(1,Game.selected(m));
		Game.key(m,Canvas.UP);
		// Two UPs from entry 0 wrap around to the last entry.
		Game.key(m,Canvas.UP);
		assertEquals(m.menuItems.length/3-1,Game.selected(m));
		Game.right(m);
		Game.waitFor(m,17);
		assertEquals(84,m.canvas.primaryCommandId);
		assertEquals(83,m.canvas.secondaryCommandId);
		Game.left(m);
		Game.waitFor(m,2);
		assertTrue(m.canvas.isShown());
	}
}
