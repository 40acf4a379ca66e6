/*
 * Parses a list reply into parallel arrays indexed by entry, and closes the stream whether or not
 * parsing succeeds. read skips two leading fields, then reads total, offset and the entry count
 * before the entries, and returns that count, or -1 when any read fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ItemList
{

    public int total;
    public int offset;
    /**
     * Number of valid entries; slots at or past it may hold data from an earlier, longer read.
     */
    public int size;
    public String names[];
    public int values[];
    public int ids[];
    public String labels[];

    public ItemList()
    {
        total = 0;
        offset = 0;
        size = 0;
    }

    public final int read(DataInputStream datainputstream)
    {
        int i = -1;
        try
        {
            datainputstream.readUTF();
            datainputstream.readInt();
            total = datainputstream.readInt();
            offset = datainputstream.readInt();
            int j = datainputstream.readInt();
            // Arrays are replaced only when the count grows, so after a smaller list they are
            // longer than size.
            if(j > size)
            {
                ids = new int[j];
                names = new String[j];
                values = new int[j];
                labels = new String[j];
            }
            i = size = j;
            for(int k = 0; k < size; k++)
            {
                ids[k] = datainputstream.readInt();
                names[k] = datainputstream.readUTF();
                values[k] = datainputstream.readInt();
                labels[k] = datainputstream.readUTF();
            }

        }
        catch(IOException ioexception)
        {
            // Resets the result even if size was already assigned, so a partly read list still
            // reports failure.
            i = -1;
        }
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch(IOException ioexception2) { }
        }
        return i;
    }
}
