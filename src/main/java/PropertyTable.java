/*
 * Reads one record into name and the properties table and, on success, returns the same stream
 * positioned after the record so the caller can go on reading what follows it. A leading -1 or any
 * exception closes the stream and returns null instead.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PropertyTable
{

    public String name;
    public Hashtable properties;

    public PropertyTable()
    {
        properties = null;
    }

    public final DataInputStream read(DataInputStream datainputstream)
    {
        try
        {
            int i = datainputstream.readInt();
            if(i != -1)
            {
                datainputstream.readUTF();
                datainputstream.readUTF();
                name = datainputstream.readUTF();
                datainputstream.readInt();
                datainputstream.readLong();
                int j = datainputstream.readInt();
                // A reused table is cleared first so keys from an earlier record do not survive
                // into this one.
                if(properties == null)
                    properties = new Hashtable(j);
                else
                    properties.clear();
                for(int k = 0; k < j; k++)
                {
                    String s = datainputstream.readUTF();
                    String s1 = datainputstream.readUTF();
                    properties.put(s, s1);
                }
                // The trailing int is consumed here so the caller's next read starts at the data
                // after the record.
                datainputstream.readInt();
                return datainputstream;
            } else
            {
                datainputstream.close();
                datainputstream = null;
            }
        }
        catch(Exception exception)
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception) { }
            datainputstream = null;
        }
        return datainputstream;
    }
}
