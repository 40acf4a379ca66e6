/*
 * Talks to a remote service with HTTP POST requests sent to an endpoint taken from the midlet's
 * application properties. Each request method opens a connection, writes the shared header through
 * openRequest, then an operation name and its arguments, and reads the reply through readResponse,
 * which skips a reply header and gives null unless the status is 200. Methods that return a value
 * close the streams and connection themselves and turn any exception into a default result;
 * sendRequest and getHighScore instead return the open reply stream for the caller to parse and
 * close. init must run first, since every request reads properties through the stored midlet.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class ServerApi
{

    /**
     * Null until init runs; property lookups here dereference it.
     */
    public static MIDlet midlet = null;
    /**
     * Kept as an empty string when the property is absent so the header always has a language
     * field to write.
     */
    public static String language = "";

    public ServerApi()
    {
    }

    public static void init(MIDlet app)
    {
        midlet = app;
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if(language != null)
            language = language.trim();
        else
            language = "";
    }

    /**
     * The endpoint property must be set; if absent, trim throws NullPointerException, which each
     * request method swallows as a failure.
     */
    public static HttpConnection openConnection() throws IOException
    {
        String s = midlet.getAppProperty("UNITYENTRYPOINT");
        return (HttpConnection)Connector.open(s.trim());
    }

    /**
     * Writes the request header in a fixed order: a constant int, the user id string, the device
     * id, the game id, the language and the caller's int, which every request method here passes
     * as 1. The operation name and arguments follow, written by the caller.
     */
    public static DataOutputStream openRequest(HttpConnection httpconnection, int i) throws IOException
    {
        httpconnection.setRequestMethod("POST");
        String s = midlet.getAppProperty("UNITYCONTENTTYPE");
        if(s == null)
            s = "*/*";
        else
            s = s.trim();
        if("NONE".equals(s))
            s = null;
        if(s != null)
            httpconnection.setRequestProperty("content-type", s);
        httpconnection.setRequestProperty("accept", "*/*");
        DataOutputStream dataoutputstream = new DataOutputStream(httpconnection.openOutputStream());
        // The user id comes from the property whose name is given by the user-tag property when
        // that is set, otherwise from the default user-id property.
        String s1 = "UNITYUSERID";
        if(midlet.getAppProperty("UNITYUSERTAG") != null)
            s1 = midlet.getAppProperty("UNITYUSERTAG").trim();
        dataoutputstream.writeInt(60006);
        // A missing user id or device id property, or a device id that is not an integer, throws
        // here and aborts the request.
        dataoutputstream.writeUTF(midlet.getAppProperty(s1).trim());
        dataoutputstream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        dataoutputstream.writeInt(getGameId());
        dataoutputstream.writeUTF(language);
        dataoutputstream.writeInt(i);
        return dataoutputstream;
    }

    /**
     * Returns null for any status other than 200, including when reading the status fails; callers
     * then throw on their first readInt and fall into their catch blocks.
     */
    public static DataInputStream readResponse(HttpConnection httpconnection) throws IOException
    {
        int i = 0;
        DataInputStream datainputstream = null;
        try
        {
            i = httpconnection.getResponseCode();
        }
        catch(IOException ioexception)
        {
            i = 0;
        }
        if(i == 200)
        {
            datainputstream = httpconnection.openDataInputStream();
            // Skips an int, a string and an int of reply header so the returned stream starts at
            // the operation's own reply.
            datainputstream.readInt();
            datainputstream.readUTF();
            datainputstream.readInt();
        }
        return datainputstream;
    }

    /**
     * Gives -1 when the property is absent or not an integer, rather than failing the request.
     */
    public static int getGameId()
    {
        int i = -1;
        try
        {
            String s = midlet.getAppProperty("UNITYGAMEID");
            if(s != null)
                i = Integer.parseInt(s.trim());
        }
        catch(Exception exception)
        {
            i = -1;
        }
        return i;
    }

    /**
     * Shared by fetchRecord and fetchRecordByKey: kind is written first, then name, start, count
     * and key, all of them always written. On success neither the stream nor the connection is
     * closed here, so the caller owns the returned stream; on a negative status or any exception
     * everything is closed and null is returned.
     */
    private static DataInputStream sendRequest(int kind, String name, int start, int count, String key)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream1 = null;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("ContentService");
            dataoutputstream.writeInt(kind);
            dataoutputstream.writeUTF(name);
            dataoutputstream.writeInt(start);
            dataoutputstream.writeInt(count);
            dataoutputstream.writeUTF(key);
            datainputstream = readResponse(httpconnection);
            // A negative status word is treated as failure.
            int status = datainputstream.readInt();
            if(status < 0)
            {
                datainputstream.close();
                datainputstream = null;
            } else
            {
                // Setting the result is what tells the finally block to leave the stream and
                // connection open.
                datainputstream1 = datainputstream;
            }
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception1) { }
            if(datainputstream != null && datainputstream1 == null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception2) { }
            if(httpconnection != null && datainputstream1 == null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception3) { }
        }
        return datainputstream1;
    }

    /**
     * Returns the reply's int, or 0 when anything fails, so a failure cannot be told apart from a
     * reply of 0.
     */
    public static int setUserProperty(String key, String value)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int result = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("SetUserProp");
            dataoutputstream.writeUTF(key);
            dataoutputstream.writeUTF(value);
            datainputstream = readResponse(httpconnection);
            result = datainputstream.readInt();
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception) { }
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1) { }
            if(httpconnection != null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return result;
    }

    /**
     * Reads a string after a non-negative status; returns null for a negative status or any
     * exception.
     */
    public static String lookupUserProperty(String key)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        String value = null;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("LookupUserProp");
            dataoutputstream.writeUTF(key);
            datainputstream = readResponse(httpconnection);
            int status = datainputstream.readInt();
            if(status < 0)
            {
                datainputstream.close();
                // Nulling it after closing keeps the finally block from closing it a second time.
                datainputstream = null;
            } else
            {
                value = datainputstream.readUTF();
            }
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception) { }
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1) { }
            if(httpconnection != null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return value;
    }

    /**
     * buy is sent as given (RequestWorker passes 1 or -1) with units from the preceding
     * purchaseItem reply; returns the reply's int, or 0 on any failure.
     */
    public static int confirmPurchase(int buy, int units)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int result = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("ConfirmPurchase");
            dataoutputstream.writeInt(buy);
            dataoutputstream.writeInt(units);
            datainputstream = readResponse(httpconnection);
            result = datainputstream.readInt();
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception) { }
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1) { }
            if(httpconnection != null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return result;
    }

    /**
     * Sends the item name and returns the offered unit count, appending the reply's text to text;
     * any failure, even a failed read of the text after the count, returns 0.
     */
    public static int purchaseItem(String item, StringBuffer text)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int units = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("PurchaseItem");
            dataoutputstream.writeUTF(item);
            datainputstream = readResponse(httpconnection);
            units = datainputstream.readInt();
            text.append(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            units = 0;
        }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception) { }
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1) { }
            if(httpconnection != null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return units;
    }

    /**
     * Kind 1 request carrying the name, a zero range and an empty key.
     */
    public static DataInputStream fetchRecord(String name)
    {
        return sendRequest(1, name, 0, 0, "");
    }

    /**
     * Kind 2 request carrying the key and range with an empty name.
     */
    public static DataInputStream fetchRecordByKey(int start, int count, String key)
    {
        return sendRequest(2, "", start, count, key);
    }

    /**
     * Follows sendRequest's contract: on success the open reply stream is returned for the caller
     * to parse and close, otherwise null with everything closed.
     */
    public static DataInputStream getHighScore(int start, int count, String table)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        DataInputStream datainputstream1 = null;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("getHighScore");
            dataoutputstream.writeInt(start);
            dataoutputstream.writeInt(count);
            // A null table is sent as an empty string, since writeUTF cannot write null.
            if(table == null)
                table = "";
            dataoutputstream.writeUTF(table);
            datainputstream = readResponse(httpconnection);
            int status = datainputstream.readInt();
            if(status < 0)
            {
                datainputstream.close();
                datainputstream = null;
            } else
            {
                datainputstream1 = datainputstream;
            }
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception1) { }
            if(datainputstream != null && datainputstream1 == null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception2) { }
            if(httpconnection != null && datainputstream1 == null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return datainputstream1;
    }

    public static int addHighScore(int score, String name, String table, StringBuffer text)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        // Starts at -1 so any exception reports failure, matching RequestWorker's test of result
        // >= 0.
        int result = -1;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("addHighScore");
            dataoutputstream.writeInt(score);
            // Null name or table become empty strings, since writeUTF cannot write null.
            if(name == null)
                name = "";
            dataoutputstream.writeUTF(name);
            if(table == null)
                table = "";
            dataoutputstream.writeUTF(table);
            datainputstream = readResponse(httpconnection);
            result = datainputstream.readInt();
            // The message string is read only when a buffer was given; otherwise it is left
            // unread.
            if(text != null)
                text.append(datainputstream.readUTF());
        }
        catch(Exception exception) { }
        finally
        {
            if(dataoutputstream != null)
                try
                {
                    dataoutputstream.close();
                }
                catch(IOException ioexception) { }
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(IOException ioexception1) { }
            if(httpconnection != null)
                try
                {
                    httpconnection.close();
                }
                catch(IOException ioexception2) { }
        }
        return result;
    }
}
