import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public class ServerApi
{

    public static MIDlet midlet = null;
    public static String language = "";

    public ServerApi()
    {
    }

    public static void init(MIDlet midlet1)
    {
        midlet = midlet1;
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if(language != null)
            language = language.trim();
        else
            language = "";
    }

    public static HttpConnection openConnection() throws IOException
    {
        String s = midlet.getAppProperty("UNITYENTRYPOINT");
        return (HttpConnection)Connector.open(s.trim());
    }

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
        DataOutputStream dataoutputstream = new DataOutputStream(((OutputConnection)httpconnection).openOutputStream());
        String s1 = "UNITYUSERID";
        if(midlet.getAppProperty("UNITYUSERTAG") != null)
            s1 = midlet.getAppProperty("UNITYUSERTAG").trim();
        dataoutputstream.writeInt(60006);
        dataoutputstream.writeUTF(midlet.getAppProperty(s1).trim());
        dataoutputstream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        dataoutputstream.writeInt(getGameId());
        dataoutputstream.writeUTF(language);
        dataoutputstream.writeInt(i);
        return dataoutputstream;
    }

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
            datainputstream = ((InputConnection)httpconnection).openDataInputStream();
            datainputstream.readInt();
            datainputstream.readUTF();
            datainputstream.readInt();
        }
        return datainputstream;
    }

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

    private static DataInputStream sendRequest(int i, String s, int j, int k, String s1)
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
            dataoutputstream.writeInt(i);
            dataoutputstream.writeUTF(s);
            dataoutputstream.writeInt(j);
            dataoutputstream.writeInt(k);
            dataoutputstream.writeUTF(s1);
            datainputstream = readResponse(httpconnection);
            int i1 = datainputstream.readInt();
            if(i1 < 0)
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
                catch(IOException ioexception3) { }
        }
        return datainputstream1;
    }

    public static int setUserProperty(String s, String s1)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int i = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("SetUserProp");
            dataoutputstream.writeUTF(s);
            dataoutputstream.writeUTF(s1);
            datainputstream = readResponse(httpconnection);
            i = datainputstream.readInt();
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
        return i;
    }

    public static String lookupUserProperty(String s)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        String s1 = null;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("LookupUserProp");
            dataoutputstream.writeUTF(s);
            datainputstream = readResponse(httpconnection);
            int i = datainputstream.readInt();
            if(i < 0)
            {
                datainputstream.close();
                datainputstream = null;
            } else
            {
                s1 = datainputstream.readUTF();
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
        return s1;
    }

    public static int confirmPurchase(int i, int j)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int k = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("ConfirmPurchase");
            dataoutputstream.writeInt(i);
            dataoutputstream.writeInt(j);
            datainputstream = readResponse(httpconnection);
            k = datainputstream.readInt();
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
        return k;
    }

    public static int purchaseItem(String s, StringBuffer stringbuffer)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int i = 0;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("PurchaseItem");
            dataoutputstream.writeUTF(s);
            datainputstream = readResponse(httpconnection);
            i = datainputstream.readInt();
            stringbuffer.append(datainputstream.readUTF());
        }
        catch(Exception exception)
        {
            i = 0;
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
        return i;
    }

    public static DataInputStream fetchRecord(String s)
    {
        return sendRequest(1, s, 0, 0, "");
    }

    public static DataInputStream fetchRecordByKey(int i, int j, String s)
    {
        return sendRequest(2, "", i, j, s);
    }

    public static DataInputStream getHighScore(int i, int j, String s)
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
            dataoutputstream.writeInt(i);
            dataoutputstream.writeInt(j);
            if(s == null)
                s = "";
            dataoutputstream.writeUTF(s);
            datainputstream = readResponse(httpconnection);
            int k = datainputstream.readInt();
            if(k < 0)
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

    public static int addHighScore(int i, String s, String s1, StringBuffer stringbuffer)
    {
        HttpConnection httpconnection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        int j = -1;
        try
        {
            httpconnection = openConnection();
            dataoutputstream = openRequest(httpconnection, 1);
            dataoutputstream.writeUTF("addHighScore");
            dataoutputstream.writeInt(i);
            if(s == null)
                s = "";
            dataoutputstream.writeUTF(s);
            if(s1 == null)
                s1 = "";
            dataoutputstream.writeUTF(s1);
            datainputstream = readResponse(httpconnection);
            j = datainputstream.readInt();
            if(stringbuffer != null)
                stringbuffer.append(datainputstream.readUTF());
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
        return j;
    }
}
