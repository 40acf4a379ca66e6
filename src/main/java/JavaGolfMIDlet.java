/*
 * Runs a golf game as a state machine over screenState: startApp schedules a TickTask every 60 ms,
 * tick updates the current screen from key and soft-key input, and paint draws whichever screen
 * that state selects. Each screen is an array of Widgets in sprites, with menuItems giving the
 * value each selectable entry returns and bit 16 of a widget's mode marking the selected one. Play
 * stores strokes per slot, and a finished round turns them into results, prize money and best
 * scores. Progress is saved to a record store, and a downloaded course is kept in saveData
 * together with its pars. Server requests go through worker, and the waiting screen polls
 * worker.state until answered picks the next screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class JavaGolfMIDlet extends MIDlet
{
	public GolfCourseCanvas canvas;
	public Font[] fonts;
	
	public byte screenState;
	public int screenTicks;
	public int frameCounter;
	/**
	 * One flag per key number; pressed clears a flag as it reads it, so each press acts once, and
	 * pauseApp clears them all.
	 */
	public boolean[] keyStates=new boolean[12];
	
	/**
	 * Widgets of the current screen, painted one below the other by paintList; each show method
	 * replaces the whole array.
	 */
	public Widget[] sprites=new Widget[0];
	/**
	 * Index in sprites of the first selectable entry; selection and menuKeys add an entry's
	 * position to it.
	 */
	public int itemCount;
	/**
	 * Three ints per entry, of which only the first is read: the value menuKeys returns when that
	 * entry is opened. The entry count is length/3.
	 */
	public int[] menuItems=new int[0];
	public int selection;
	/**
	 * Page or tier number shifted left by 8; tick recovers it with >>8.
	 */
	public int scrollX;
	
	/**
	 * Bit 1 and bit 2 are flipped on the options screen; while bit 2 is set, playMusic stays
	 * silent.
	 */
	public int settings;
	public int playMode;
	public int money;
	public int totalEarnings;
	public byte[] completedFlags=new byte[4];
	public int slotIndex;
	public int ownedItems;
	
	/**
	 * Current hole for each slot (canvas.ballIndex), or -1 when that slot has no round in
	 * progress.
	 */
	public byte[] currentHoles={-1,-1,-1,-1};
	public byte[] customCourse=new byte[4];
	/**
	 * 18 flags per slot, where slot s uses indexes 18*s to 18*s+17 and 1 means the hole is played.
	 */
	public byte[] enabledHoles=new byte[18*4];
	/**
	 * 18 counts per row: rows 0-3 are the slots, row 4 (index 72) is the second player of slot 2,
	 * and row 5 (index 90) is the tour rival.
	 */
	public int[] strokes=new int[108];
	/**
	 * Fewest strokes per hole in slot 0, where 0 means no score yet.
	 */
	public byte[] bestStrokes=new byte[18];
	public int[] courseHoles;
	
	public Image hudImage;
	public Image[] medalImages;
	public Image bonusImage;
	public Image[] golferFrames;
	
	public RequestWorker worker;
	public int onlineStep;
	public String playerName;
	public String courseKey;
	public String courseTitle;
	public byte[] customPars=new byte[18];
	public String[] listKeys;
	public String[] listTitles;
	public int[] listPrices;
	public int listIndex;
	
	/**
	 * All of golf.dat; tables and images are read from it by byte offset.
	 */
	public byte[] packedData;
	public byte[] pars=new byte[18];
	/**
	 * The downloaded course, made of the four content parts joined together; the readXFromSave
	 * methods read from it.
	 */
	public byte[] saveData;
	public String[] texts;
	public int progress;
	public String banner;
	public int bannerTicks;
	public Timer timer;
	
	public void startApp()
	{
		// A repeated startApp, as after a pause, keeps the running game.
		if(canvas!=null) return;
		
		fonts=new Font[]{
			Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL)};
		texts=new String[320];
		String all=new String(readResource("/texts.txt"));
		for(int start=0;start<all.length();)
		{
			int end=all.indexOf('\n',start);
			if(end==-1) end=all.length();
			int space=all.indexOf(' ',start);
			// The space must come after the line's first character and before its end; otherwise
			// the line is skipped. A trailing \r is dropped from the text.
			if(space>start&&space<end)
				texts[Integer.parseInt(all.substring(start,space))]=all.substring(space+1,all.charAt(end-1)=='\r'?end-1:end);
			start=end+1;
		}
		
		// Every hole starts enabled in every slot.
		for(int i=0;i<enabledHoles.length;i++) enabledHoles[i]=1;
		canvas=new GolfCourseCanvas(this);
		setScreenState(0);
		Display.getDisplay(this).setCurrent(canvas);
		worker=new RequestWorker(this);
		timer=new Timer();
		// First run after 60 ms, then every 60 ms.
		timer.schedule(new TickTask(this),60,60);
	}
	
	public void pauseApp()
	{
		// Clears the keys so that a key held when the game was paused does not act on resume.
		for(int i=0;i<12;i++) keyStates[i]=false;
	}
	
	public void destroyApp(boolean unconditional)
	{
		if(timer!=null) timer.cancel();
		if(worker!=null)
		{
			// The stop flag is set while holding the worker's monitor, so notify can wake a thread
			// waiting on it.
			synchronized(worker)
			{
				worker.stopped=true;
				worker.notify();
			}
		}
	}
	
	public final void setScreenState(int state)
	{
		screenState=(byte)state;
		// Resetting frameCounter restarts the frame-timed steps of the new state, such as the
		// loading steps at frames 2, 4 and 6.
		frameCounter=0;
	}
	
	// a key press, used once
	public final boolean pressed(int key)
	{
		boolean b=keyStates[key];
		keyStates[key]=false;
		return b;
	}
	
	public final void tick()
	{
		screenTicks++;
		frameCounter++;
		// The banner countdown stops on the turn screen and the hole-end screens, so the banner
		// stays up until the key is pressed.
		if(bannerTicks>0&&screenState!=15&&screenState!=23&&screenState!=24) bannerTicks--;
		canvas.updateSoftKeys();
		// A soft-key press counts only when the canvas has a command on that key (id not -1). Both
		// flags are cleared every tick, so a press is seen once.
		boolean left=canvas.primaryPressed&&canvas.primaryCommandId!=-1;
		boolean right=canvas.secondaryPressed&&canvas.secondaryCommandId!=-1;
		canvas.primaryPressed=false;
		canvas.secondaryPressed=false;
		
		switch(screenState)
		{
			case 0: // loading
				// Loading is spread over frames 2, 4 and 6, and showProgress repaints between them
				// so the bar visibly advances; the main menu follows after frame 8.
				if(frameCounter==2)
				{
					packedData=readResource("/golf.dat");
					// Layout of golf.dat: 288 bytes (72 ints) at 0, 18 pars at 288, and 96 bytes
					// (24 ints) of image offset/length pairs at 306.
					courseHoles=readPackedInts(0,288);
					System.arraycopy(packedData,288,pars,0,18);
					showProgress(40);
				}
				else if(frameCounter==4)
				{
					// Pairs in order: pair 0 is the HUD, pairs 1-3 the medals, pair 4 the bonus
					// image and pairs 5-11 the seven golfer frames, which use ints 10 to 23.
					int[] images=readPackedInts(306,96);
					hudImage=loadImage(images[0],images[1]);
					medalImages=new Image[3];
					for(int i=0;i<3;i++) medalImages[i]=loadImage(images[2+i*2],images[3+i*2]);
					bonusImage=loadImage(images[8],images[9]);
					golferFrames=new Image[7];
					for(int i=0;i<7;i++) golferFrames[i]=loadImage(images[10+i*2],images[11+i*2]);
					canvas.initBuffers();
					showProgress(80);
				}
				else if(frameCounter==6)
				{
					// Runs after the canvas is built, because load reads into canvas.skillLevels
					// and canvas.medalOffsets.
					load();
					showProgress(100);
				}
				else if(frameCounter>8)
					showMainMenu();
				break;
			
			case 2: // main menu
			{
				// The returned values are the text ids that showMainMenu uses; slots 0, 2 and 3 go
				// to the hole grid, and tier 0 starts the tour screen.
				int item=menuKeys(right);
				if(item==2) showHoleGrid(0);
				else if(item==3) showHoleGrid(2);
				else if(item==4) showTier(0);
				else if(item==5) showSkills(0);
				else if(item==6) showOptions();
				else if(item==8) showOnlineMenu();
				else if(item==7) showMessage(17,9);
				break;
			}
			
			case 3: // the hole grid
			{
				int s=canvas.ballIndex;
				// The grid is 6 holes wide and 3 rows deep. Keys 4 and 6 step by one and keys 2
				// and 8 step by a row, all wrapping over 18 holes; 12 works as -6, so key 2 at
				// hole 2 gives 14.
				if(pressed(4)) selection=(selection+17)%18;
				if(pressed(6)) selection=(selection+1)%18;
				if(pressed(2)) selection=(selection+12)%18;
				if(pressed(8)) selection=(selection+6)%18;
				// Key 5 switches the selected hole on or off. A round starts only if nextHole
				// finds at least one enabled hole.
				if(pressed(5)) enabledHoles[18*s+selection]^=1;
				if(left) showMainMenu();
				else if(right)
				{
					if(nextHole(s,-1)==-1) showBanner(getText(20));
					else startRound();
				}
				break;
			}
			
			case 8: // loading the hole
				// Waiting until frame 2 lets the hole card of state 8 be painted before the hole
				// is loaded.
				if(frameCounter==2)
				{
					canvas.loadHole(true);
					canvas.renderOverview();
					canvas.currentPlayer=0;
					setScreenState(9);
				}
				break;
			
			case 9: // aiming
			{
				int b=canvas.ballIndex;
				if(left)
				{
					showMenu(5,166,new int[]{21,22,23});
					break;
				}
				// Key 10 cycles the shot type through 0, 1 and 2, which chooses the label drawn
				// over the view.
				if(pressed(10)) canvas.shotTypes[b]=(byte)((canvas.shotTypes[b]+1)%3);
				canvas.updateAim();
				if(pressed(5)||right)
				{
					// The power meter is drawn into a 132x12 image held by a single widget and
					// redrawn every frame of the swing.
					Widget m=new Widget(this);
					m.setImage(createBlankImage(132,12));
					sprites=new Widget[]{m};
					menuItems=new int[0];
					canvas.aimSteps=0;
					canvas.lastPowerStep=0;
					canvas.swingFrames=0;
					drawPowerMeter();
					setScreenState(10);
				}
				break;
			}
			
			case 10: // the swing: the first press starts the meter, the second sets the power, the third the curve
				canvas.swingFrames++;
				if(left)
				{
					setScreenState(9);
					break;
				}
				if(pressed(5)||right)
				{
					// Each press moves on one step; the second one freezes the power at the
					// meter's current position.
					canvas.aimSteps++;
					if(canvas.aimSteps==2) canvas.powerFactor=canvas.lastPowerStep;
				}
				// In step 1 the meter rises 8 per tick, so it takes 40 ticks from 0 to 320.
				// Reaching 320 forces power 320. In step 2 the meter falls 8 per tick and sets the
				// curve by itself at -48.
				if(canvas.aimSteps==1&&(canvas.lastPowerStep+=8)>=320)
				{
					canvas.aimSteps=2;
					canvas.powerFactor=320;
				}
				else if(canvas.aimSteps==2&&(canvas.lastPowerStep-=8)<=-48)
					canvas.aimSteps=3;
				drawPowerMeter();
				if(canvas.aimSteps==3)
				{
					// The curve is the final position halved and held to -24..24; for example, 16
					// gives 8, 60 gives 24 and -48 gives -24.
					canvas.curveStrength=canvas.lastPowerStep<-48?-24:canvas.lastPowerStep>48?24:canvas.lastPowerStep/2;
					canvas.lastShotTick=screenTicks;
					canvas.beginShot();
					// The stroke is counted when the ball is struck, before the flight.
					strokes[strokeIndex()]++;
					canvas.animFrame=0;
					setScreenState(11);
				}
				break;
			
			case 11: // the flight
				canvas.updateAim();
				if(canvas.animFrame<11) canvas.animFrame++;
				// Ball physics wait for 2 frames with club 16 and 6 frames otherwise. The shot
				// ends once updateBallPhysics returns false.
				if(canvas.animFrame>=(canvas.clubIndexes[canvas.ballIndex]==16?2:6)&&!canvas.updateBallPhysics())
					endShot();
				break;
			
			case 15: // two players: whose turn it is
				if(pressed(5)||right) setScreenState(9);
				break;
			
			case 23: // the hole is over
			case 24:
				if(pressed(5)||right)
				{
					int s=canvas.ballIndex;
					// Moves the slot to its next enabled hole; -1 means the round is over.
					currentHoles[s]=(byte)nextHole(s,currentHoles[s]);
					if(currentHoles[s]==-1) finishRound();
					else showScoreboard(14,22);
				}
				break;
			
			case 14: // the scoreboard between holes, after the round, during a hole
			case 26:
			case 27:
				if(pressed(4)) sprites[1].scroll++;
				if(pressed(6)) sprites[1].scroll--;
				if(pressed(5)||right)
				{
					// State 14 loads the next hole and state 27 returns to the round. State 26
					// (after a round) goes to the tour result for slot 1, the score upload for
					// slot 3, or the main menu.
					if(screenState==14) setScreenState(8);
					else if(screenState==27) setScreenState(9);
					else if(canvas.ballIndex==1) showTourResult();
					else if(canvas.ballIndex==3) request(5);
					else showMainMenu();
				}
				break;
			
			case 4: // options
			{
				int item=menuKeys(right);
				if(left) showMainMenu();
				else if(item!=-1)
				{
					// Ids 55 and 56 flip bit 1, and any other id flips bit 2. The position is read
					// before showOptions rebuilds the list, which selects the first entry, so the
					// mark is moved back afterwards.
					settings^=item==55||item==56?1:2;
					save();
					int sel=selection();
					showOptions();
					sprites[1].mode&=~16;
					sprites[1+sel].mode|=16;
				}
				break;
			}
			
			case 6: // skills (pages 0 and 1) and trophies (page 2)
			{
				int page=scrollX>>8;
				if(left)
				{
					showMainMenu();
					break;
				}
				if(pressed(4)&&page>0) showSkills(page-1);
				else if(pressed(6)&&page<2) showSkills(page+1);
				else if(page<2)
				{
					// Page 0 has 4 skills and page 1 has 3. Each skill uses four widgets starting
					// at index 5, and the first of the four carries the selection bit.
					int count=page==0?4:3, k=0;
					for(int i=0;i<count;i++)
						if((sprites[5+4*i].mode&16)!=0) k=i;
					int next=k;
					if(pressed(2)) next=(k+count-1)%count;
					if(pressed(8)) next=(k+1)%count;
					if(right&&canvas.secondaryCommandId==115)
					{
						// the canvas shows the buy key only when the money covers the next level
						int skill=page*4+k;
						// The price is 7500 per level on page 0 and 5000 on page 1, times the next
						// level; for example, level 2 on page 0 costs 22500.
						money-=(page==0?7500:5000)*(canvas.skillLevels[skill]+1);
						canvas.skillLevels[skill]++;
						save();
						showSkills(page);
					}
					sprites[5+4*k].mode&=~16;
					sprites[5+4*next].mode|=16;
				}
				break;
			}
			
			case 37: // the tour's tiers
			{
				int tier=scrollX>>8;
				if(left) showMainMenu();
				else if(pressed(4)&&tier>0) showTier(tier-1);
				else if(pressed(6)&&tier<3) showTier(tier+1);
				else if(right)
				{
					// the canvas shows OK only for an open tier
					canvas.ballIndex=1;
					playMode=1;
					// Storing tier*4 lets startRound and finishRound get the tier back as
					// slotIndex/4.
					slotIndex=tier*4;
					for(int i=0;i<18;i++)
						enabledHoles[18+i]=(byte)(i/3==tier?1:0);
					startRound();
				}
				break;
			}
			
			case 7: // online courses: play the kept course, the list, the top ten
			{
				int item=menuKeys(right);
				if(left) showMainMenu();
				else if(item==90)
				{
					// Makes getHolePars use customPars for slot 3.
					customCourse[3]=1;
					showHoleGrid(3);
				}
				else if(item==91) request(1);
				else if(item==92) request(8);
				break;
			}
			
			case 39: // the server's courses
			{
				int item=menuKeys(right);
				if(left) showOnlineMenu();
				else if(item!=-1)
				{
					listIndex=item;
					// A free course (price 0) is downloaded at once with step 2; a priced one
					// first asks the price with step 3.
					request(listPrices[item]==0?2:3);
				}
				break;
			}
			
			case 21: // the price: buy or not
				if(right) request(4);
				else if(left)
				{
					worker.requestConfirmPurchase(false);
					showOnlineMenu();
				}
				break;
			
			case 28: // waiting for the server
				if(left)
				{
					onlineStep=0;
					showOnlineMenu();
				}
				else if(worker.state!=0) answered(worker.state);
				break;
			
			case 16: // the name for the high-score table
			{
				Widget row=sprites[1];
				char[] letters=getText(88).toCharArray();
				if(pressed(4)) selection=(selection+row.chars.length-1)%row.chars.length;
				if(pressed(6)) selection=(selection+1)%row.chars.length;
				int at=0;
				while(at<letters.length&&letters[at]!=row.chars[selection]) at++;
				if(pressed(2)) row.chars[selection]=letters[(at+1)%letters.length];
				if(pressed(8)) row.chars[selection]=letters[(at+letters.length-1)%letters.length];
				if(left) showMainMenu();
				else if(right) request(6);
				break;
			}
			
			case 31: // the server's answer to the score
				if(right) request(8);
				break;
			
			case 33: // messages and the top ten
			case 42:
				if(right) showOnlineMenu();
				break;
			
			case 41: // the tour's result
				if(left) showMainMenu();
				else if(right) showSkills(2);
				break;
			
			case 5: // the menu during a round
			{
				int item=menuKeys(right);
				// Entry 21 and the left key go back to aiming, 22 shows the scoreboard in state
				// 27, and 23 asks whether to leave (state 18).
				if(left||item==21) setScreenState(9);
				else if(item==22) showScoreboard(27,22);
				else if(item==23) showMessage(18,26);
				break;
			}
			
			case 18: // leave the round?
				if(left) showMenu(5,166,new int[]{21,22,23});
				else if(right)
				{
					// The round is cleared before the canvas releases the hole.
					currentHoles[canvas.ballIndex]=-1;
					showMainMenu();
					canvas.releaseHole();
				}
				break;
			
			case 17: // leave the game?
				if(left) showMainMenu();
				else if(right)
				{
					destroyApp(true);
					notifyDestroyed();
				}
				break;
		}
	}
	
	public final int nextHole(int slot,int hole)
	{
		// Searches from the hole after the given one, so passing -1 returns the slot's first
		// enabled hole.
		for(int i=hole+1;i<18;i++)
			if(enabledHoles[18*slot+i]==1) return i;
		return -1;
	}
	
	public final int strokeIndex()
	{
		int s=canvas.ballIndex;
		// Slot 2 keeps the second player's strokes in row 4; for example, player 1 on hole 5 gives
		// index 4*18+5=77.
		return (s==2&&canvas.currentPlayer==1?4:s)*18+currentHoles[s];
	}
	
	public final void showHoleGrid(int slot)
	{
		canvas.ballIndex=(byte)slot;
		playMode=slot;
		selection=0;
		Widget grid=new Widget(this);
		grid.mode=11;
		sprites=new Widget[]{makeText(getText(19),1,0),grid,makeText(getText(29),4,2)};
		menuItems=new int[0];
		setScreenState(3);
	}
	
	public final void startRound()
	{
		int s=canvas.ballIndex;
		for(int i=0;i<18;i++)
		{
			// Clears this slot's row and the second player's row. The rival row is refilled below.
			strokes[18*s+i]=0;
			strokes[72+i]=0;
		}
		// the tour's rival: strokes per hole by the tier's strength
		Random r=new Random();
		int tier=slotIndex/4;
		for(int i=0;i<18;i++)
		{
			int d=r.nextInt(100);
			// For tier t, the rival scores par-1 below 5+10t, par below 40+15t, par+1 below 90,
			// and par+2 otherwise. Tier 0 gives 5%, 35%, 50% and 10%; tier 3 gives 35%, 50%, 5%
			// and 10%.
			strokes[90+i]=pars[i]+(d<5+10*tier?-1:d<40+15*tier?0:d<90?1:2);
		}
		currentHoles[s]=(byte)nextHole(s,-1);
		setScreenState(8);
	}
	
	public final void drawPowerMeter()
	{
		Graphics g=sprites[0].getImageGraphics();
		g.setColor(0x222233);
		g.fillRect(0,0,132,12);
		// The bar runs from the zero mark to the meter position. It is orange until the power is
		// set, then green with a white mark at the chosen power; the red line marks 256.
		int zero=meterX(0);
		int v=meterX(canvas.lastPowerStep);
		g.setColor(canvas.aimSteps>=2?0x44cc44:0xffbb00);
		g.fillRect(v<zero?v:zero,2,v<zero?zero-v:v-zero,8);
		if(canvas.aimSteps>=2)
		{
			g.setColor(0xffffff);
			g.fillRect(meterX(canvas.powerFactor)-1,1,3,10);
		}
		g.setColor(0xffffff);
		g.drawLine(zero,0,zero,11);
		g.setColor(0xff4444);
		g.drawLine(meterX(256),0,meterX(256),11);
		g.setColor(0xaabbbb);
		g.drawRect(0,0,131,11);
	}
	
	// the meter's scale: -48 (curve) to 320 (overswing), 256 is full power
	public static int meterX(int v)
	{
		// Maps -48..320 onto x from 4 to 128; for example, 0 gives 20, 256 gives 106 and 320 gives
		// 128.
		return 4+(v+48)*124/368;
	}
	
	// the ball has stopped: holed, a penalty, or the next shot
	public final void endShot()
	{
		int b=canvas.ballIndex;
		// The ball counts as holed only when its position equals the hole's exactly. A holed ball
		// in slot 2 falls through to the turn logic instead of ending the hole.
		if(canvas.ballX[b]==canvas.holeX&&canvas.ballY[b]==canvas.holeY)
		{
			showBanner(scoreName(strokes[strokeIndex()],getHolePars()[currentHoles[b]]));
			if(b!=2)
			{
				setScreenState(23);
				return;
			}
		}
		else if(canvas.surfaceType==3)
		{
			// Surface 3 costs a stroke and returns the ball to its kept safe position; surface -2
			// costs a stroke and returns it to where the shot started.
			strokes[strokeIndex()]++;
			canvas.ballX[b]=canvas.safeX[b];
			canvas.ballY[b]=canvas.safeY[b];
			showBanner(getText(27));
		}
		else if(canvas.surfaceType==-2)
		{
			strokes[strokeIndex()]++;
			canvas.ballX[b]=canvas.shotStartX[b];
			canvas.ballY[b]=canvas.shotStartY[b];
			showBanner(getText(28));
		}
		boolean turn=false;
		if(b==2)
		{
			// the player farther from the hole plays; one who has holed out waits
			int me=distance(canvas.holeX-canvas.ballX[2],canvas.holeY-canvas.ballY[2]);
			int other=distance(canvas.holeX-canvas.ballX[4],canvas.holeY-canvas.ballY[4]);
			// A distance of 0 means that player has holed out. Play passes when the current player
			// has holed or the other ball is farther from the hole.
			if(me==0&&other==0)
			{
				setScreenState(24);
				return;
			}
			turn=me==0||(other!=0&&other>me);
			if(turn)
			{
				// All per-ball arrays are swapped, including lie quality, so the player about to
				// play is always at index 2.
				swapBalls(canvas.ballX);
				swapBalls(canvas.ballY);
				swapBalls(canvas.safeX);
				swapBalls(canvas.safeY);
				swapBalls(canvas.shotStartX);
				swapBalls(canvas.shotStartY);
				byte r=canvas.lieQualities[2];
				canvas.lieQualities[2]=canvas.lieQualities[4];
				canvas.lieQualities[4]=r;
				canvas.currentPlayer=(byte)(1-canvas.currentPlayer);
			}
		}
		canvas.updateSurface();
		canvas.chooseBestClub();
		// State 20, painted like the hole card, is set before the view is rendered.
		setScreenState(20);
		canvas.renderView();
		if(turn)
		{
			showBanner(formatText(getText(59),String.valueOf(canvas.currentPlayer+1)));
			setScreenState(15);
		}
		else setScreenState(9);
	}
	
	// two players: the waiting player's ball is kept at index 4
	public static void swapBalls(int[] a)
	{
		int t=a[2];
		a[2]=a[4];
		a[4]=t;
	}
	
	public final String scoreName(int strokesTaken,int par)
	{
		int d=strokesTaken-par;
		// A hole in one comes first. Otherwise the difference from par is held at -3 or above, and
		// up to +2 it picks texts 43 to 48. Beyond that, text 50 gets the number; 7 strokes on a
		// par 4 gives it 3.
		if(strokesTaken==1) return getText(42);
		if(d<-3) d=-3;
		if(d<=2) return getText(46+d);
		return formatText(getText(50),String.valueOf(d));
	}
	
	/**
	 * Clears the banner so it does not cover the board.
	 */
	public final void showScoreboard(int state,int title)
	{
		bannerTicks=0;
		Widget board=new Widget(this);
		board.initScoreboard();
		sprites=new Widget[]{makeText(getText(title),1,0),board};
		menuItems=new int[0];
		setScreenState(state);
	}
	
	// after the last hole: best strokes, the result, the final scoreboard
	public final void finishRound()
	{
		int s=canvas.ballIndex;
		int total=0, par=0, second=0, prize=0;
		for(int i=0;i<18;i++)
			if(enabledHoles[18*s+i]==1)
			{
				int st=strokes[18*s+i];
				total+=st;
				par+=getHolePars()[i];
				// The opponent's strokes come from row 72 in two-player play and from the rival
				// row at 90 otherwise.
				second+=strokes[(s==2?72:90)+i];
				if(s==0)
				{
					if(bestStrokes[i]==0||st<bestStrokes[i]) bestStrokes[i]=(byte)st;
					// prize money: 1000 a stroke under par + 3
					if(pars[i]+3>st) prize+=(pars[i]+3-st)*1000;
				}
			}
		// Shows the score against par with a sign, such as +3, -2 or 0.
		String result=formatText(getText(51),(total>par?"+":"")+(total-par));
		if(s==2)
			result=total==second?getText(61):formatText(getText(60),total<second?"1":"2");
		if(s==1)
		{
			int tier=slotIndex/4;
			result=getText(total<second?78:total==second?61:79);
			// 0, 1 and 2 record a win, a tie or a loss; showTourResult reads the value back.
			canvas.medalOffsets[1]=(byte)(total<second?0:total==second?1:2);
			if(total<second)
			{
				// A tour win pays 20000 times (tier+1), marks the tier completed and sets the
				// tier's bit in ownedItems.
				prize=20000*(tier+1);
				completedFlags[tier]=1;
				ownedItems|=1<<tier;
			}
		}
		money+=prize;
		totalEarnings+=prize;
		save();
		showScoreboard(26,22);
		canvas.releaseHole();
		// The board title is replaced by the result line, and slots 0 and 1 also get a line with
		// the prize.
		sprites[0]=makeText(result,1,0);
		if(s<2)
			sprites=new Widget[]{sprites[0],sprites[1],makeText(formatText(getText(80),String.valueOf(prize)),4,1)};
	}
	
	public final void showOnlineMenu()
	{
		onlineStep=0;
		// With a kept course there are three entries, and the first and third are retitled with
		// the course title. Without one, only the course list is offered.
		int[] items=courseKey!=null?new int[]{90,91,92}:new int[]{91};
		showMenu(7,8,items);
		if(courseKey!=null)
		{
			sprites[1]=makeText(formatText(getText(90),courseTitle),2|16,1);
			sprites[3]=makeText(formatText(getText(92),courseTitle),2,1);
		}
	}
	
	// a request to the game server, answered on the waiting screen
	public final void request(int step)
	{
		onlineStep=step;
		switch(step)
		{
			case 1:
				worker.requestScoreTables("courses",null);
				break;
			case 2:
			case 4:
			{
				String k=listKeys[listIndex];
				worker.requestContent(k+".0",k+".1",k+".2",k+".3",step==4);
				break;
			}
			case 3:
				worker.requestPurchaseItem(listKeys[listIndex],null);
				break;
			case 5:
				worker.requestLookupUserProp("name");
				break;
			case 6:
				// The name is the 8-character row of the name screen with spaces trimmed.
				playerName=new String(sprites[1].chars).trim();
				worker.requestSetUserProp("name",playerName);
				break;
			case 7:
				worker.requestAddHighScore(roundTotal(3),playerName,courseKey);
				break;
			case 8:
				worker.requestHighScores(courseKey);
				break;
		}
		sprites=new Widget[]{makeText(getText(89),4,0)};
		menuItems=new int[0];
		setScreenState(28);
	}
	
	// the worker's state after a request: the next screen
	public final void answered(int state)
	{
		int step=onlineStep;
		onlineStep=0;
		// Each step expects one worker state; any other pairing ends in the error message below.
		if(step==1&&state==5)
		{
			ScoreTable t=worker.scoreTables[0];
			listKeys=t.keys;
			listTitles=t.titles;
			listPrices=t.scores;
			String[] items=new String[t.size];
			for(int i=0;i<t.size;i++)
				items[i]=t.titles[i]+(t.scores[i]==0?" - "+getText(93):"");
			showList(39,getText(91),items);
		}
		else if(step==2&&state==7||step==4&&state==12)
		{
			// the course is kept only when it is whole, and paid for where it has a price
			ByteArrayOutputStream all=new ByteArrayOutputStream();
			for(int i=0;i<4;i++)
				all.write(worker.contentData[i],0,worker.contentData[i].length);
			keepCourse(all.toByteArray(),listKeys[listIndex],listTitles[listIndex]);
			try
			{
				writeRecord(2,saveData);
				writeRecord(3,(courseKey+"\n"+courseTitle).getBytes());
			}
			catch(Exception e) { }
			customCourse[3]=1;
			showHoleGrid(3);
		}
		else if(step==3&&state==9)
		{
			sprites=new Widget[]{makeText(worker.purchaseText,3,1)};
			setScreenState(21);
		}
		else if(step==5)
		{
			String name=state==15?worker.propValue:getText(94);
			char[] row=new char[8];
			for(int i=0;i<8;i++) row[i]=i<name.length()?name.charAt(i):' ';
			Widget w=new Widget(this);
			w.mode=12;
			w.chars=row;
			selection=0;
			sprites=new Widget[]{makeText(formatText(getText(95),String.valueOf(roundTotal(3))),1,0),w,makeText(getText(96),4,2)};
			setScreenState(16);
		}
		else if(step==6)
			request(7);
		else if(step==7&&state==1)
		{
			sprites=new Widget[]{makeText(worker.resultText!=null?worker.resultText:"",4,0)};
			setScreenState(31);
		}
		else if(step==8&&state==3)
		{
			int n=worker.names.length;
			// The scores array holds n scores, then the rank offset of the first one, then the
			// total. With an offset of 10 and 10 names, the lines run 11 to 20, followed by 11-20
			// of the total.
			int first=worker.scores[n];
			String[] lines=new String[n+1];
			for(int i=0;i<n;i++)
				lines[i]=(first+i+1)+". "+worker.names[i]+"  "+worker.scores[i];
			lines[n]=formatText(getText(97),(first+1)+"-"+(first+n)+" of "+worker.scores[n+1]);
			showList(33,formatText(getText(92),courseTitle),lines);
			menuItems=new int[0];
		}
		else
		{
			// refused or failed: a message
			sprites=new Widget[]{makeText(getText(state==13||state==14?98:state==10||state==11?99:100),3,0)};
			setScreenState(42);
		}
	}
	
	public final void keepCourse(byte[] data,String key,String title)
	{
		saveData=data;
		courseKey=key;
		courseTitle=title;
		int off=0;
		// Skips three sections, each starting with an unsigned big-endian 16-bit length that
		// covers the whole section. The 18 pars follow the 2-byte header of the fourth; for
		// example, lengths 100, 50 and 30 put them at 182.
		for(int i=0;i<3;i++)
			off+=readShortFromSave(off)&0xffff;
		System.arraycopy(saveData,off+2,customPars,0,18);
	}
	
	public final int roundTotal(int slot)
	{
		int total=0;
		// Only enabled holes count towards the total.
		for(int i=0;i<18;i++)
			if(enabledHoles[18*slot+i]==1) total+=strokes[18*slot+i];
		return total;
	}
	
	// a list screen of strings; menuItems hold their indexes
	public final void showList(int state,String title,String[] items)
	{
		Widget[] w=new Widget[1+items.length];
		w[0]=makeText(title,1,0);
		// Entry i returns i unless the caller overwrites menuItems. The first entry starts
		// selected, and itemCount is 1 because the title sits at index 0.
		menuItems=new int[items.length*3];
		for(int i=0;i<items.length;i++)
		{
			w[1+i]=makeText(items[i],i==0?2|16:2,1);
			menuItems[i*3]=i;
		}
		itemCount=1;
		sprites=w;
		setScreenState(state);
	}
	
	public final void showTourResult()
	{
		Widget medals=new Widget(this);
		medals.mode=8;
		int tier=slotIndex/4;
		sprites=new Widget[]{makeText(formatText(getText(74),String.valueOf(tier+1)),1,0),medals,
			makeText(getText(canvas.medalOffsets[1]==0?78:canvas.medalOffsets[1]==1?61:79),4,1)};
		menuItems=new int[0];
		setScreenState(41);
	}
	
	public final void showTier(int tier)
	{
		scrollX=tier<<8;
		String state;
		// Unlocking a tier needs total earnings of 40000*(tier+1)^2: 40000 for tier 0, 160000 for
		// tier 1 and 640000 for tier 3. The previous tier must also be completed.
		if(completedFlags[tier]!=0) state=getText(81);
		else if(totalEarnings<40000*(tier+1)*(tier+1)) state=formatText(getText(76),String.valueOf(40000*(tier+1)*(tier+1)));
		else if(tier>0&&completedFlags[tier-1]==0) state=getText(77);
		else state=getText(82);
		sprites=new Widget[]{makeText(formatText(getText(74),String.valueOf(tier+1)),1,0),
			makeText(formatText(getText(75),getText(217+tier)),4,1),
			makeText(formatText(getText(85),(tier*3+1)+"-"+(tier*3+3)),4,1),
			makeText(formatText(getText(62),String.valueOf(totalEarnings)),4,2),
			makeText(state,4,1)};
		menuItems=new int[0];
		setScreenState(37);
	}
	
	public final void showSkills(int page)
	{
		scrollX=page<<8;
		Widget[] w;
		if(page==2)
		{
			Widget cabinet=new Widget(this);
			cabinet.setImage(bonusImage);
			cabinet.mode=10;
			selection=0;
			w=new Widget[]{makeText(getText(73),1,0),cabinet};
		}
		else
		{
			int count=page==0?4:3;
			w=new Widget[5+4*count];
			w[0]=makeText(getText(5),1,0);
			w[1]=makeText(formatText(getText(86),String.valueOf(money)),4,1);
			w[2]=makeText(formatText(getText(87),String.valueOf(page+1)),4,2);
			for(int i=3;i<5;i++)
			{
				w[i]=new Widget(this);
				w[i].mode=9;
			}
			for(int k=0;k<count;k++)
			{
				int skill=page*4+k, level=canvas.skillLevels[skill];
				w[5+4*k]=makeText(getText(66+skill),k==0?2|16:2,1);
				w[6+4*k]=makeText(formatText(getText(63),String.valueOf(level)),4,2);
				int cost=(page==0?7500:5000)*(level+1);
				// dark when out of reach
				w[7+4*k]=makeText(level<9?formatText(getText(64),String.valueOf(cost)):getText(65),level<9&&cost<=money?4:7,2);
				w[8+4*k]=new Widget(this);
				w[8+4*k].mode=9;
			}
		}
		sprites=w;
		itemCount=5;
		menuItems=new int[0];
		setScreenState(6);
	}
	
	public final void showOptions()
	{
		showMenu(4,6,new int[]{(settings&1)!=0?56:55,(settings&2)!=0?58:57});
	}
	
	public final int selection()
	{
		// Returns the position of the marked entry after itemCount, or 0 if none is marked.
		for(int i=0;i<menuItems.length/3;i++)
			if((sprites[itemCount+i].mode&16)!=0) return i;
		return 0;
	}
	
	// the progress in the phone's record store: record 1
	public final void save()
	{
		try
		{
			ByteArrayOutputStream b=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(b);
			// The field order must match load: four ints, then the skill levels, 4 completion
			// flags, 18 best strokes and the medal offsets.
			out.writeInt(money);
			out.writeInt(totalEarnings);
			out.writeInt(ownedItems);
			out.writeInt(settings);
			out.write(canvas.skillLevels);
			out.write(completedFlags);
			out.write(bestStrokes);
			out.write(canvas.medalOffsets);
			writeRecord(1,b.toByteArray());
		}
		catch(Exception e) { }
	}
	
	public final void writeRecord(int id,byte[] data) throws Exception
	{
		RecordStore rs=RecordStore.openRecordStore("JavaGolf",true);
		try
		{
			while(rs.getNumRecords()<id) rs.addRecord(null,0,0);
			rs.setRecord(id,data,0,data.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}
	
	public final void load()
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("JavaGolf",true);
			try
			{
				// the kept course first: record 1 may be the empty one that writeRecord(2, ...) adds
				if(rs.getNumRecords()>=3)
				{
					// Record 3 holds the course key, a newline and the title. Any failure is
					// swallowed, leaving the defaults.
					String kept=new String(rs.getRecord(3));
					int nl=kept.indexOf('\n');
					keepCourse(rs.getRecord(2),kept.substring(0,nl),kept.substring(nl+1));
				}
				if(rs.getNumRecords()>=1)
				{
					DataInputStream in=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					money=in.readInt();
					totalEarnings=in.readInt();
					ownedItems=in.readInt();
					settings=in.readInt();
					in.readFully(canvas.skillLevels);
					in.readFully(completedFlags);
					in.readFully(bestStrokes);
					in.readFully(canvas.medalOffsets);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e) { }
	}
	
	public final void showBanner(String text)
	{
		banner=text;
		// 40 ticks of 60 ms, about 2.4 seconds.
		bannerTicks=40;
	}
	
	// a screen of one text, its soft keys from the state
	public final void showMessage(int state,int text)
	{
		sprites=new Widget[]{makeText(getText(text),3,0)};
		menuItems=new int[0];
		setScreenState(state);
	}
	
	// up/down move the selected menu item; returns the text id of the item opened, or -1
	public final int menuKeys(boolean right)
	{
		int count=menuItems.length/3;
		if(count==0) return -1;
		int cur=selection();
		int next=cur;
		if(pressed(2)) next=(cur+count-1)%count;
		if(pressed(8)) next=(cur+1)%count;
		sprites[itemCount+cur].mode&=~16;
		sprites[itemCount+next].mode|=16;
		// Key 2 and key 8 wrap around the entries. Key 5 or the right soft key returns the first
		// int of the new entry's menuItems triple.
		if(pressed(5)||right) return menuItems[next*3];
		return -1;
	}
	
	public final void showMainMenu()
	{
		showMenu(2,1,new int[]{2,3,4,8,5,6,7});
	}
	
	// a list screen: a title and one item widget for each text id
	public final void showMenu(int state,int title,int[] items)
	{
		String[] names=new String[items.length];
		for(int i=0;i<items.length;i++)
			names[i]=getText(items[i]);
		showList(state,getText(title),names);
		for(int i=0;i<items.length;i++)
			menuItems[i*3]=items[i];
	}
	
	// a text widget, its lines wrapped to the screen; '|' breaks a line
	public final Widget makeText(String s,int mode,int fontIndex)
	{
		Widget w=new Widget(this);
		w.mode=mode;
		w.fontIndex=fontIndex;
		w.width=216;
		Font f=fonts[fontIndex];
		// The leading space gives a separator before the first word. lineStarts holds the
		// separator index before each line, and a last entry of c.length closes the final line.
		char[] c=(" "+s).toCharArray();
		int[] starts=new int[c.length+1];
		int[] widths=new int[c.length];
		int n=0, sep=0, space=-1;
		for(int i=1;i<=c.length;i++)
		{
			if(i<c.length&&c[i]!=' '&&c[i]!='|') continue;
			// When the words since the last separator are wider than 216, the line breaks at the
			// last space. A single word wider than that stays on one line.
			if(f.charsWidth(c,sep+1,i-sep-1)>w.width&&space>sep)
			{
				starts[n]=sep;
				widths[n++]=f.charsWidth(c,sep+1,space-sep-1);
				sep=space;
			}
			if(i==c.length||c[i]=='|')
			{
				starts[n]=sep;
				widths[n++]=f.charsWidth(c,sep+1,i-sep-1);
				sep=i;
			}
			else space=i;
		}
		starts[n]=c.length;
		w.chars=c;
		w.lineStarts=new int[n+1];
		w.lineWidths=new int[n];
		System.arraycopy(starts,0,w.lineStarts,0,n+1);
		System.arraycopy(widths,0,w.lineWidths,0,n);
		return w;
	}
	
	public final void paint(Graphics g)
	{
		g.setClip(0,0,240,266);
		switch(screenState)
		{
			case 0:
				g.setColor(0x103020);
				g.fillRect(0,0,240,266);
				g.setColor(0xffffff);
				g.setFont(fonts[0]);
				g.drawString(getText(1),120,100,Graphics.HCENTER|Graphics.TOP);
				paintProgress(g,150);
				break;
			
			case 8:
			case 20:
			{
				g.setColor(0x103020);
				g.fillRect(0,0,240,266);
				g.setColor(0xffffff);
				g.setFont(fonts[0]);
				int hole=currentHoles[canvas.ballIndex];
				if(hole>=0) g.drawString(formatText(getText(49),String.valueOf(hole+1))+" - "+formatText(getText(53),String.valueOf(getHolePars()[hole])),120,100,Graphics.HCENTER|Graphics.TOP);
				paintProgress(g,150);
				break;
			}
			
			case 9:
			case 10:
			case 11:
			case 15:
			case 23:
			case 24:
				canvas.drawGameView(g);
				g.setClip(0,0,240,266);
				// The shot-type label shows while aiming and during the first 10 frames of the
				// swing.
				if(screenState==9||screenState==10&&frameCounter<10)
					canvas.drawShadowedString(g,getText(39+canvas.shotTypes[canvas.ballIndex]),120,87+fonts[2].getHeight()*2,Graphics.TOP|Graphics.HCENTER,0xffffff);
				break;
			
			default:
				paintList(g);
				break;
		}
		if(bannerTicks>0&&banner!=null)
		{
			g.setFont(fonts[0]);
			int w=fonts[0].stringWidth(banner)+16;
			int h=fonts[0].getHeight()+10;
			g.setColor(0x225577);
			// The banner box is centred at (120,150) with 8 pixels of padding either side of the
			// text.
			g.fillRect(120-w/2,150-h/2,w,h);
			g.setColor(0xaabbbb);
			g.drawRect(120-w/2,150-h/2,w-1,h-1);
			g.setColor(0xffffff);
			g.drawString(banner,120,150-h/2+5,Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	public final void paintProgress(Graphics g,int y)
	{
		g.setColor(0xaabbbb);
		g.drawRect(39,y,161,11);
		g.setColor(0xffbb00);
		// The bar fills up to 158 pixels; for example, 80 percent gives 126.
		g.fillRect(41,y+2,progress*158/100,8);
	}
	
	// the sprites one below the other, the selected one kept on the screen
	public final void paintList(Graphics g)
	{
		for(int i=0;i<266;i+=14)
		{
			g.setColor(0x103020+0x000300*(i/14));
			g.fillRect(0,i,240,14);
		}
		Widget[] w=sprites;
		int total=8, selY=0, selH=0;
		for(int i=0;i<w.length;i++)
		{
			if((w[i].mode&16)!=0)
			{
				selY=total;
				selH=w[i].getHeight();
			}
			total+=w[i].getHeight()+6;
		}
		int y=8;
		// Scrolls the list up just enough to show the selected widget above y=258; for example, a
		// selection at 250 with height 20 moves the list up 12 pixels.
		if(selY+selH>258) y-=selY+selH-258;
		for(int i=0;i<w.length;i++)
		{
			w[i].paint(g,(240-w[i].getWidth())>>1,y);
			y+=w[i].getHeight()+6;
		}
	}
	
	public final void showProgress(int percent)
	{
		progress=percent;
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	public final byte[] readPackedBytes(int offset,int length)
	{
		byte[] b=new byte[length];
		System.arraycopy(packedData,offset,b,0,length);
		return b;
	}
	
	public final int[] readPackedInts(int offset,int length)
	{
		return readInts(packedData,offset,length);
	}
	
	// big-endian ints
	public static int[] readInts(byte[] data,int offset,int length)
	{
		int[] v=new int[length>>2];
		for(int i=0;i<v.length;i++,offset+=4)
			v[i]=(data[offset]<<24)|((data[offset+1]&0xff)<<16)|((data[offset+2]&0xff)<<8)|(data[offset+3]&0xff);
		return v;
	}
	
	public final Image loadImage(int offset,int length)
	{
		return Image.createImage(packedData,offset,length);
	}
	
	public final Image loadPalettedImage(int offset,int length,int[] palette)
	{
		return loadPalettedBytes(readPackedBytes(offset,length),palette);
	}
	
	// the PNG with the colours of its PLTE chunk replaced
	public final Image loadPalettedBytes(byte[] png,int[] palette)
	{
		byte[] b=new byte[png.length];
		System.arraycopy(png,0,b,0,png.length);
		int i=8;
		// Walks the PNG chunks after the 8-byte signature. Each chunk is a length, a type, the
		// data and a 4-byte CRC, so the next chunk begins len+12 bytes on.
		while(i+8<b.length)
		{
			int len=readInts(b,i,4)[0];
			if(b[i+4]=='P'&&b[i+5]=='L'&&b[i+6]=='T'&&b[i+7]=='E')
			{
				// Replaces RGB triples up to the smaller of the palette size and the chunk's entry
				// count. The CRC over the type and data is then recomputed so the image still
				// decodes.
				for(int k=0;k<palette.length&&k*3<len;k++)
				{
					b[i+8+k*3]=(byte)(palette[k]>>16);
					b[i+9+k*3]=(byte)(palette[k]>>8);
					b[i+10+k*3]=(byte)palette[k];
				}
				int crc=crc32(b,i+4,len+4);
				for(int k=0;k<4;k++)
					b[i+8+len+k]=(byte)(crc>>(24-8*k));
				break;
			}
			i+=len+12;
		}
		return Image.createImage(b,0,b.length);
	}
	
	public static int crc32(byte[] b,int offset,int length)
	{
		// Bitwise CRC-32 with the reflected polynomial 0xEDB88320, an all-ones start and final
		// inversion, as PNG chunks use.
		int c=0xffffffff;
		for(int i=offset;i<offset+length;i++)
		{
			c^=b[i]&0xff;
			for(int k=0;k<8;k++)
				c=(c&1)!=0?(c>>>1)^0xedb88320:c>>>1;
		}
		return ~c;
	}
	
	public static Image createBlankImage(int w,int h)
	{
		return Image.createImage(w,h);
	}
	
	public static int distance(int dx,int dy)
	{
		// Euclidean length times 2.5, truncated; for example, (3,4) gives 12.
		return (int)(Math.sqrt((double)dx*dx+(double)dy*dy)*5/2);
	}
	
	// 18 pars of the course being played
	public final byte[] getHolePars()
	{
		return customCourse[canvas.ballIndex]!=0?customPars:pars;
	}
	
	// ball sounds (6-12) as plain tones; none when the sound is off
	public final void playMusic(int sound)
	{
		if((settings&2)!=0) return;
		try
		{
			// The tone is note 48+3*sound, for 80 ms at volume 60; for example, sound 6 plays note
			// 66. Any failure is ignored.
			Manager.playTone(48+sound*3,80,60);
		}
		catch(Throwable t) { }
	}
	
	public final short readShortFromSave(int offset)
	{
		// Signed big-endian 16-bit value; callers mask it with 0xffff to read it as unsigned.
		return (short)((saveData[offset]<<8)|(saveData[offset+1]&0xff));
	}
	
	public final short[] readShortsFromSave(int offset,int length)
	{
		short[] v=new short[length>>1];
		for(int i=0;i<v.length;i++)
			v[i]=readShortFromSave(offset+i*2);
		return v;
	}
	
	public final int readIntFromSave(int offset)
	{
		return readInts(saveData,offset,4)[0];
	}
	
	public final int[] readIntsFromSave(int offset,int length)
	{
		return readInts(saveData,offset,length);
	}
	
	public final byte[] readBytesFromSave(int offset,int length)
	{
		byte[] b=new byte[length];
		System.arraycopy(saveData,offset,b,0,length);
		return b;
	}
	
	public final String getText(int id)
	{
		// An id out of range or without a text gives an empty string.
		return (id>=0&&id<texts.length&&texts[id]!=null)?texts[id]:"";
	}
	
	public static String formatText(String text,String value)
	{
		// Replaces only the first %s; text without one is returned unchanged.
		int i=text.indexOf("%s");
		if(i==-1) return text;
		return text.substring(0,i)+value+text.substring(i+2);
	}
	
	public final byte[] readResource(String name)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try
		{
			InputStream in=getClass().getResourceAsStream(name);
			byte[] buf=new byte[4096];
			// Copies the stream to the end. If the resource can't be read, the bytes read so far
			// are returned, which is an empty array when it can't be opened at all.
			for(int n;(n=in.read(buf))>0;)
				out.write(buf,0,n);
			in.close();
		}
		catch(Exception e) { }
		return out.toByteArray();
	}
}
