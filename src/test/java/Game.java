import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the game in MicroEmulator with no window and plays it with the phone's keys. */
public class Game
{
	public static JavaGolfMIDlet midlet;

	// one MIDlet a JVM: each test begins and ends at the main menu
	public static JavaGolfMIDlet start() throws Exception
	{
		if(midlet!=null)
		{
			waitFor(midlet,2);
			return midlet;
		}
		return launch("memory");
	}

	// starts the game; "file" keeps the record store on disk, under user.home
	public static JavaGolfMIDlet launch(String rms) throws Exception
	{
		Headless.main(new String[]{"--rms",rms,"--usesystemclassloader","--propertiesjad",System.getProperty("golf.jad"),"JavaGolfMIDlet"});
		JavaGolfMIDlet m=null;
		// Waits, for up to 100 x 100 ms, until the current MIDlet is a new one rather than the one
		// from the last launch.
		for(int i=0;i<100&&(m==null||m==midlet);i++)
		{
			Thread.sleep(100);
			m=(JavaGolfMIDlet)MIDletBridge.getCurrentMIDlet();
		}
		waitFor(m,2);
		return midlet=m;
	}

	// starts the game with an empty record store on disk, in a new home folder
	public static JavaGolfMIDlet launchNewPlayer() throws Exception
	{
		File home=new File(System.getProperty("java.io.tmpdir"),"golf-"+System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home",home.getPath());
		return launch("file");
	}

	public static void waitFor(JavaGolfMIDlet m,int state) throws Exception
	{
		// Up to 1500 x 20 ms, about 30 s; the 150 ms after it lets the new screen settle before
		// keys arrive.
		for(int i=0;i<1500&&m.screenState!=state;i++)
			Thread.sleep(20);
		if(m.screenState!=state)
			throw new AssertionError("screen "+m.screenState+", not "+state);
		Thread.sleep(150);
	}

	// a game action (Canvas.UP, ...) or a key's character
	public static void key(JavaGolfMIDlet m,int key) throws Exception
	{
		// Game actions are small numbers below '#', so they go through getKeyCode; a key's
		// character is sent as it is.
		int code=key>='#'?key:m.canvas.getKeyCode(key);
		m.canvas.keyPressed(code);
		m.canvas.keyReleased(code);
		Thread.sleep(150);
	}

	public static void left(JavaGolfMIDlet m) throws Exception
	{
		m.canvas.commandAction(m.canvas.primaryCommand,m.canvas);
		Thread.sleep(150);
	}

	public static void right(JavaGolfMIDlet m) throws Exception
	{
		m.canvas.commandAction(m.canvas.secondaryCommand,m.canvas);
		Thread.sleep(150);
	}

	// opens the main menu's entry of that text
	public static void open(JavaGolfMIDlet m,int text) throws Exception
	{
		waitFor(m,2);
		// Three ints an entry, the first being the text; with no entry of that text this loop
		// never ends.
		while(m.menuItems[selected(m)*3]!=text)
			key(m,Canvas.DOWN);
		key(m,Canvas.FIRE);
	}

	public static int selected(JavaGolfMIDlet m)
	{
		for(int i=0;i<m.menuItems.length/3;i++)
			if((m.sprites[m.itemCount+i].mode&16)!=0) return i;
		return -1;
	}

	// on the hole grid: only these holes (0-17) on
	public static void chooseHoles(JavaGolfMIDlet m,int[] holes) throws Exception
	{
		waitFor(m,3);
		for(int i=0;i<18;i++)
		{
			boolean on=false;
			for(int k=0;k<holes.length;k++) on|=holes[k]==i;
			// 18 flags a ball index; FIRE flips the hole under the cursor and RIGHT moves to the
			// next.
			if((m.enabledHoles[18*m.canvas.ballIndex+i]==1)!=on)
				key(m,Canvas.FIRE);
			key(m,Canvas.RIGHT);
		}
		right(m);
	}

	// from aiming, through the pause menu, out of the round
	public static void quitRound(JavaGolfMIDlet m) throws Exception
	{
		left(m);
		waitFor(m,5);
		key(m,Canvas.DOWN);
		key(m,Canvas.DOWN);
		right(m);
		waitFor(m,18);
		right(m);
	}

	// one swing: full power (or less on the green) and a straight hit
	public static void swing(JavaGolfMIDlet m) throws Exception
	{
		GolfCourseCanvas c=m.canvas;
		int b=c.ballIndex;
		int toHole=JavaGolfMIDlet.distance(c.holeX-c.ballX[b],c.holeY-c.ballY[b])>>8;
		// the share of the club's full distance: the putt rolls in proportion to the power, a full
		// swing's speed grows as 1-(1-p)^2 and its distance as the square of the speed
		double share=Math.min(1.0,(toHole+1.0)/Math.max(1,c.estimateDistance()));
		// Club index 16 uses the linear rule with 10% extra, capped at 1.15 of full power.
		int power=(int)(256*(c.clubIndexes[b]==16?Math.min(1.15,share*1.1):1-Math.sqrt(1-Math.sqrt(share))));
		key(m,Canvas.FIRE);
		waitFor(m,10);
		key(m,Canvas.FIRE);
		// Leaving meter step 1 also ends the wait, so a meter that has moved on cannot hold the
		// loop.
		while(c.lastPowerStep<power-4&&c.aimSteps==1)
			Thread.sleep(5);
		key(m,Canvas.FIRE);
		// The third press comes once the meter is back to 8 or less, which gives the straight hit.
		while(c.lastPowerStep>8&&c.aimSteps==2)
			Thread.sleep(5);
		key(m,Canvas.FIRE);
		while(m.screenState==10)
			Thread.sleep(5);
	}

	// plays shots until the hole is over; returns the screen that follows
	public static int playHole(JavaGolfMIDlet m) throws Exception
	{
		for(int shot=0;shot<40;shot++)
		{
			waitFor(m,9);
			swing(m);
			while(m.screenState==11||m.screenState==20)
				Thread.sleep(20);
			// Screen 15 waits for FIRE; 23 and 24 end the hole.
			if(m.screenState==15)
				key(m,Canvas.FIRE);
			if(m.screenState==23||m.screenState==24)
				return m.screenState;
		}
		throw new AssertionError("not holed in 40 shots");
	}
}
