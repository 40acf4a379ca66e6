/*
 * Parses a score table reply into parallel arrays, one slot per record, and closes the stream on
 * every path. After skipping one int it reads the record count: -1 means no table and leaves the
 * arrays and size untouched; otherwise each record's four strings, score, long value and rank are
 * read in that order. read returns the count, or -1 for no table or a failed read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ScoreTable
{

    public int size;
    public String titles[];
    public String keys[];
    public String owners[];
    public int scores[];
    public long times[];
    public String extras[];
    public int ranks[];

    public ScoreTable()
    {
    }

    public final int read(DataInputStream datainputstream)
    {
        int i = -1;
        try
        {
            datainputstream.readInt();
            int j = datainputstream.readInt();
            if(j != -1)
            {
                // Arrays grow only for a larger count, so a reused instance may keep arrays longer
                // than size.
                if(j > size)
                {
                    titles = new String[j];
                    keys = new String[j];
                    owners = new String[j];
                    scores = new int[j];
                    times = new long[j];
                    extras = new String[j];
                    ranks = new int[j];
                }
                i = size = j;
                for(int k = 0; k < j; k++)
                {
                    keys[k] = datainputstream.readUTF();
                    titles[k] = datainputstream.readUTF();
                    owners[k] = datainputstream.readUTF();
                    scores[k] = datainputstream.readInt();
                    times[k] = datainputstream.readLong();
                    extras[k] = datainputstream.readUTF();
                    ranks[k] = datainputstream.readInt();
                }

            }
        }
        catch(IOException ioexception)
        {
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
