/*
 * Runs server requests on a background thread. Each request method stores its arguments in shared
 * fields, sets pendingOp to an operation code, resets state to 0 and wakes the thread. The thread
 * takes and clears the code under the lock, makes the matching ServerApi call outside it, fills
 * the result fields and sets state to an outcome code that callers poll. Only one request is
 * queued at a time, so a request made before the thread picks up the previous one replaces it.
 */
import java.io.DataInputStream;

public class RequestWorker implements Runnable
{
    /**
     * Checked before each wait and after each wake-up; setting it stops the thread only once it is
     * notified or finishes its current call.
     */
    public boolean stopped;

    /**
     * 0 while a request is queued or running; then 1/2 add-score success/failure, 3/4 score list,
     * 5/6 score tables, 7/8 content, 9/10/11 purchase offer made/error/none, 12/13/14 confirm
     * positive/negative/zero, 15/16 property found/not, 17/18/19 property set
     * positive/zero/negative result.
     */
    public int state;
    public int pendingOp;
    public String stringArgs[];
    public int intArgs[];

    public String names[];
    /**
     * Holds one score per name plus two trailing slots for the list offset and total, so its
     * length is names.length + 2.
     */
    public int scores[];
    public ScoreTable scoreTables[];
    public PropertyTable contentTable;
    /**
     * One buffer per content name, each starting with its own two-byte length.
     */
    public byte contentData[][];
    /**
     * Unit count from the last purchase offer, sent back when confirming.
     */
    public int purchaseCount;
    public int lastResult;
    public String resultText;

    public String userKey;
    public String userValue;
    public String propValue;

    public String purchaseText;

    /**
     * Initialises ServerApi with the midlet before starting the thread so every later call can
     * read application properties; the thread then waits for the first request.
     */
    public RequestWorker(JavaGolfMIDlet midlet)
    {
        stopped = false;
        state = 0;
        pendingOp = 0;
        stringArgs = new String[4];
        intArgs = new int[4];
        scoreTables = new ScoreTable[2];
        contentData = new byte[4][];
        ServerApi.init(midlet);
        new Thread(this).start();
    }

    /**
     * Every request method follows this pattern inside the monitor: write arguments, set the op
     * code, reset state so pollers see the request as in progress, then notify the waiting thread.
     */
    public final synchronized void requestAddHighScore(int score, String name, String table)
    {
        intArgs[0] = score;
        stringArgs[1] = name;
        stringArgs[2] = table;
        pendingOp = 1;
        state = 0;
        notify();
    }

    public final synchronized void requestHighScores(String table)
    {
        stringArgs[0] = table;
        pendingOp = 2;
        state = 0;
        notify();
    }

    public final synchronized void requestScoreTables(String key0, String key1)
    {
        stringArgs[0] = key0;
        stringArgs[1] = key1;
        pendingOp = 3;
        state = 0;
        notify();
    }

    /**
     * Null names are skipped; with purchase true, loading all content successfully chains straight
     * into a purchase confirmation.
     */
    public final synchronized void requestContent(String name0, String name1, String name2, String name3, boolean purchase)
    {
        stringArgs[0] = name0;
        stringArgs[1] = name1;
        stringArgs[2] = name2;
        stringArgs[3] = name3;
        intArgs[0] = purchase ? 1 : 0;
        pendingOp = 4;
        state = 0;
        notify();
    }

    /**
     * Only item reaches the server; value is kept in userValue.
     */
    public final synchronized void requestPurchaseItem(String item, String value)
    {
        stringArgs[0] = item;
        userKey = item;
        userValue = value;
        pendingOp = 5;
        state = 0;
        notify();
    }

    /**
     * Sends purchaseCount from the preceding purchase offer, so an offer should complete before
     * this runs.
     */
    public final synchronized void requestConfirmPurchase(boolean buy)
    {
        intArgs[0] = buy ? 1 : -1;
        pendingOp = 6;
        state = 0;
        notify();
    }

    public final synchronized void requestLookupUserProp(String key)
    {
        stringArgs[0] = key;
        pendingOp = 7;
        state = 0;
        notify();
    }

    public final synchronized void requestSetUserProp(String key, String value)
    {
        stringArgs[0] = key;
        stringArgs[1] = value;
        pendingOp = 8;
        state = 0;
        notify();
    }

    public final void run()
    {
        do
        {
            if(stopped)
                break;
            int op;
            synchronized(this)
            {
                // Waiting in a loop rechecks both pendingOp and stopped after every wake-up,
                // including spurious ones.
                while(pendingOp == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch(Exception exception) { }
                    if(stopped)
                        return;
                }
                // Clearing the code under the lock lets a request made while this one runs be kept
                // for the next pass.
                op = pendingOp;
                pendingOp = 0;
            }
            boolean flag;
            DataInputStream datainputstream;
            switch(op)
            {
            default:
                break;

            case 1:
                StringBuffer stringbuffer = new StringBuffer();
                lastResult = ServerApi.addHighScore(intArgs[0], stringArgs[1], stringArgs[2], stringbuffer);
                if(stringbuffer.length() == 0)
                    resultText = null;
                else
                    resultText = new String(stringbuffer);
                if(lastResult >= 0)
                    state = 1;
                else
                    state = 2;
                break;

            case 2:
                // Requests up to 10 entries starting at position 0.
                datainputstream = ServerApi.getHighScore(0, 10, stringArgs[0]);
                if(datainputstream != null)
                {
                    ItemList itemlist = new ItemList();
                    // read returns -1 on any parse failure, which leads to state 4.
                    flag = itemlist.read(datainputstream) >= 0;
                    try
                    {
                        datainputstream.close();
                    }
                    catch(Exception exception3) { }
                    if(flag)
                    {
                        names = new String[itemlist.size];
                        // Example: 3 entries give a scores array of length 5, with offset at index
                        // 3 and total at index 4.
                        scores = new int[itemlist.size + 2];
                        for(int k1 = 0; k1 < itemlist.size; k1++)
                        {
                            scores[k1] = itemlist.values[k1];
                            names[k1] = itemlist.names[k1];
                        }

                        scores[itemlist.size] = itemlist.offset;
                        scores[itemlist.size + 1] = itemlist.total;
                    }
                    state = flag ? 3 : 4;
                } else
                {
                    state = 4;
                }
                break;

            case 3:
                flag = true;
                // A null key leaves its slot null; a missing reply fails the operation only for
                // the first key, while a parse failure on either key stops the loop.
                for(int l1 = 0; l1 < 2 && flag; l1++)
                {
                    scoreTables[l1] = null;
                    if(stringArgs[l1] != null)
                    {
                        datainputstream = ServerApi.fetchRecordByKey(0, 0, stringArgs[l1]);
                        if(datainputstream != null)
                        {
                            scoreTables[l1] = new ScoreTable();
                            if(scoreTables[l1].read(datainputstream) < 0)
                                flag = false;
                            try
                            {
                                datainputstream.close();
                            }
                            catch(Exception exception5) { }
                        } else
                        if(l1 == 0)
                            flag = false;
                    }
                }

                state = flag ? 5 : 6;
                break;

            case 4:
                boolean flag1 = true;
                for(int i2 = 0; i2 < 4 && flag1; i2++)
                {
                    contentData[i2] = null;
                    if(stringArgs[i2] != null)
                    {
                        datainputstream = ServerApi.fetchRecord(stringArgs[i2]);
                        if(datainputstream != null)
                        {
                            // Replaced for each name, so after the loop contentTable holds the
                            // last record read.
                            contentTable = new PropertyTable();
                            if(contentTable.read(datainputstream) == null)
                                flag1 = false;
                            else
                            try
                            {
                                if(stringArgs[3] != null)
                                {
                                    // two-byte big-endian length, kept at the start of the buffer
                                    int k = datainputstream.read() & 0xff;
                                    // Example: bytes 0x01 0x2C give k = 300, a 300-byte buffer
                                    // whose first two bytes repeat the length and whose other 298
                                    // come from the stream.
                                    k <<= 8;
                                    k += datainputstream.read() & 0xff;
                                    contentData[i2] = new byte[k];
                                    contentData[i2][0] = (byte)(k >> 8);
                                    contentData[i2][1] = (byte)k;
                                    for(int l = 2; l < k; l++)
                                    {
                                        int j1 = datainputstream.read();
                                        if(j1 == -1)
                                        {
                                            flag1 = false;
                                            // Setting l to k ends the copy early once the stream
                                            // runs out.
                                            l = k;
                                        } else
                                        {
                                            contentData[i2][l] = (byte)j1;
                                        }
                                    }

                                }
                            }
                            catch(Exception exception4)
                            {
                                flag1 = false;
                            }
                            finally
                            {
                                try
                                {
                                    datainputstream.close();
                                }
                                catch(Exception exception6) { }
                            }
                        } else
                        {
                            flag1 = false;
                        }
                    }
                }

                // With purchase set, success queues a confirmation through requestConfirmPurchase,
                // which resets state to 0 and sets pendingOp, so the next pass runs op 6 instead
                // of reporting state 7.
                if(flag1)
                    if(intArgs[0] == 1)
                        requestConfirmPurchase(true);
                    else
                        state = 7;
                else
                    state = 8;
                break;

            case 5:
                StringBuffer stringbuffer1 = new StringBuffer();
                int count = ServerApi.purchaseItem(stringArgs[0], stringbuffer1);
                // Negative means a server error and zero no offer; ServerApi also returns 0 on any
                // exception, so failures land in state 11.
                if(count < 0)
                    state = 10;
                else
                if(count == 0)
                    state = 11;
                else
                {
                    purchaseCount = count;
                    purchaseText = new String(stringbuffer1);
                    state = 9;
                }
                break;

            case 6:
                int i = ServerApi.confirmPurchase(intArgs[0], purchaseCount);
                if(i < 0)
                    state = 13;
                else
                if(i == 0)
                    state = 14;
                else
                    state = 12;
                break;

            case 7:
                // Null covers both a negative status and any request failure.
                propValue = ServerApi.lookupUserProperty(stringArgs[0]);
                if(propValue == null)
                    state = 16;
                else
                    state = 15;
                break;

            case 8:
                // 0 is also what ServerApi returns when the request throws, so network failures
                // show as state 18.
                int j = ServerApi.setUserProperty(stringArgs[0], stringArgs[1]);
                if(j == 0)
                    state = 18;
                else
                if(j < 0)
                    state = 19;
                else
                    state = 17;
                break;
            }
            synchronized(this)
            {
                // Arguments are wiped only when no new request arrived during this one; otherwise
                // they already belong to that request.
                if(pendingOp == 0)
                    for(int j2 = 0; j2 < stringArgs.length; j2++)
                        stringArgs[j2] = null;
            }

        } while(true);
    }
}
