/*
 * Plays the online features against a GolfServer on the golf.port port: listing, downloading and
 * buying courses, sending and reading high scores, and keeping the player's name. It also covers
 * failures: a stopped server, replies cut short, and a request made while the worker waits. A
 * fresh server for each test starts with no scores, names, offers or payment. serve swaps in a
 * server that truncates, and can hold back, the reply to one operation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineTest
{
	GolfServer server;

	@Before
	public void startServer() throws Exception
	{
		server=new GolfServer(Integer.parseInt(System.getProperty("golf.port")),Files.readAllBytes(Paths.get("src/main/resources/golf.dat")));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	// the server again: its answers to op held until the latch opens, then cut to their first keep bytes
	void serve(final String op,final CountDownLatch held,final int keep) throws Exception
	{
		// The old server must release the port before its replacement binds to it.
		server.stop();
		server=new GolfServer(Integer.parseInt(System.getProperty("golf.port")),Files.readAllBytes(Paths.get("src/main/resources/golf.dat")))
		{
			void answer(String o,String user,DataInputStream in,DataOutputStream out) throws IOException
			{
				ByteArrayOutputStream b=new ByteArrayOutputStream();
				// The real answer goes into a buffer first, so its size is known before it is cut.
				super.answer(o,user,in,new DataOutputStream(b));
				boolean cut=o.equals(op);
				out.write(b.toByteArray(),0,cut?Math.min(keep,b.size()):b.size());
				try
				{
					// The handler sends the body only after answer returns, and answer runs under
					// the server's lock. So the cut reply, and any other request, waits until the
					// latch opens.
					if(cut) held.await();
				}
				catch(InterruptedException e) { }
			}
		};
	}

	static String text(JavaGolfMIDlet m,int sprite)
	{
		return new String(m.sprites[sprite].chars).trim();
	}

	// from the main menu to the server's list of courses (39), or its failure (42)
	static void courseList(JavaGolfMIDlet m,int state) throws Exception
	{
		Game.open(m,8);
		Game.waitFor(m,7);
		// On screen 7 the entry with text 91 asks the server for its course list.
		while(m.menuItems[Game.selected(m)*3]!=91)
			Game.key(m,Canvas.DOWN);
		Game.right(m);
		Game.waitFor(m,state);
	}

	@Test
	public void aFreeCourseIsPlayedAndItsScoreSent() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		courseList(m,39);
		assertEquals("Desert Links - free",text(m,1));
		assertEquals("Alpine Club",text(m,2));
		Game.right(m);
		Game.waitFor(m,3);
		// A downloaded course goes into ball slot 3 and takes the server's pars.
		assertEquals(3,m.canvas.ballIndex);
		assertEquals(1,m.customCourse[3]);
		assertEquals("desert",m.courseKey);
		assertArrayEquals(m.pars,m.customPars);
		Game.chooseHoles(m,new int[]{4});
		Game.playHole(m);
		// Slot 3's row starts at 3*18, so hole 4 is index 58.
		int taken=m.strokes[3*18+4];
		Game.key(m,Canvas.FIRE);
		Game.waitFor(m,26);
		Game.key(m,Canvas.FIRE);
		// the name row, prefilled, then sent
		Game.waitFor(m,16);
		assertEquals("PLAYER",new String(m.sprites[1].chars).trim());
		// UP changes the first letter from P to Q. The server's table is empty, so the score ranks
		// 1 of 1.
		Game.key(m,Canvas.UP);
		Game.right(m);
		Game.waitFor(m,31);
		assertEquals("QLAYER, you are number 1 of 1",text(m,0));
		Game.right(m);
		Game.waitFor(m,33);
		assertEquals("1. QLAYER  "+taken,text(m,1));
		// a table with no scores shows as empty, not as the last list
		m.courseKey="alpine";
		// The alpine table holds no scores, so the server reports total 0 and count 0, shown as
		// places 1-0 of 0.
		m.request(8);
		Game.waitFor(m,33);
		assertEquals("Places 1-0 of 0",text(m,1));
		m.courseKey="desert";
		Game.right(m);
		Game.waitFor(m,7);
		// the name is kept on the server
		m.request(5);
		Game.waitFor(m,16);
		assertEquals("QLAYER",new String(m.sprites[1].chars).trim());
		Game.left(m);
	}

	@Test
	public void aNewPlayersDownloadedCourseIsThereAfterARestart() throws Exception
	{
		JavaGolfMIDlet m=Game.launchNewPlayer();
		courseList(m,39);
		Game.right(m);
		Game.waitFor(m,3);
		// The second launch uses the same user.home folder, so it reads what the first one stored.
		m.destroyApp(true);

		m=Game.launch("file");
		assertEquals("desert",m.courseKey);
		Game.open(m,8);
		Game.waitFor(m,7);
		assertEquals("Play: Desert Links",text(m,1));
		assertEquals("Top ten: Desert Links",text(m,3));
		Game.left(m);
	}

	@Test
	public void aPricedCourseIsRefusedUnpaidAndKeptWhenPaid() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		byte[] kept=m.saveData;
		courseList(m,39);
		Game.key(m,Canvas.DOWN);
		Game.right(m);
		Game.waitFor(m,21);
		assertEquals("Alpine Club costs 3 credits. Buy it?",text(m,0));
		// With no payment set, ConfirmPurchase answers 0, which leads to screen 42 showing text
		// 98.
		Game.right(m);
		Game.waitFor(m,42);
		assertEquals(m.getText(98),text(m,0));
		assertTrue(kept==m.saveData);
		Game.right(m);
		Game.left(m);

		server.setPaid(true);
		courseList(m,39);
		Game.key(m,Canvas.DOWN);
		Game.right(m);
		Game.waitFor(m,21);
		Game.right(m);
		Game.waitFor(m,3);
		assertEquals("alpine",m.courseKey);
		Game.left(m);
	}

	@Test
	public void aServerThatDoesNotAnswerGivesAMessage() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		// A stopped server gives a failed connection, which leads to screen 42 with text 100.
		server.stop();
		courseList(m,42);
		assertEquals(m.getText(100),text(m,0));
		Game.right(m);
		Game.left(m);
	}

	@Test
	public void aRequestMadeWhileTheWorkerIsBusyKeepsItsArguments() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		CountDownLatch held=new CountDownLatch(1);
		serve("LookupUserProp",held,Integer.MAX_VALUE);
		m.worker.requestLookupUserProp("name");
		Thread.sleep(500);
		// This call is made while the name lookup is still held at the server. The asserts then
		// prove that its own score, name and course reached the server.
		m.worker.requestAddHighScore(70,"ANN","desert");
		held.countDown();
		// The loop waits up to 5 seconds for the worker to reach state 1 or 2.
		for(int i=0;i<100&&m.worker.state!=1&&m.worker.state!=2;i++)
			Thread.sleep(50);
		assertEquals("[desert]",server.scores.keySet().toString());
		assertEquals("ANN",server.scores.get("desert").get(0)[0]);
	}

	@Test
	public void aCutReplyIsAFailureNotAHalfAnswer() throws Exception
	{
		JavaGolfMIDlet m=Game.start();
		// A count of 0 makes await return at once, so only the 20-byte cut matters.
		CountDownLatch open=new CountDownLatch(0);
		// the course list
		serve("ContentService",open,20);
		courseList(m,42);
		assertEquals(m.getText(100),text(m,0));
		Game.right(m);
		Game.left(m);
		// a course record whose property table is cut
		m.worker.requestContent("desert.0",null,null,null,false);
		for(int i=0;i<100&&m.worker.state==0;i++)
			Thread.sleep(50);
		// A 20-byte reply must leave the worker in state 8, not yield a partial record.
		assertEquals(8,m.worker.state);
		// the top ten
		serve("getHighScore",open,20);
		m.courseKey="desert";
		m.request(8);
		Game.waitFor(m,42);
		Game.right(m);
		Game.left(m);
	}
}
