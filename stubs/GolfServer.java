/*
 * Stand-in for the game's server (UNITYENTRYPOINT), for running and testing Java Golf here.
 * A small HTTP server that speaks ServerApi's protocol: course listings and course records
 * (two courses made from the built-in course's data with colours and a horizon of their own:
 * one free, one priced), purchases (a price is offered, the confirmation is refused unless a
 * test's own call sets it paid), high-score tables and user properties, all kept in memory.
 *
 *   java -cp target/test-classes GolfServer [port] [golf.dat]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GolfServer
{
	// the two courses: record key, title, price in units (0: free), colour tint
	static final String[] KEYS={"desert","alpine"};
	static final String[] TITLES={"Desert Links","Alpine Club"};
	static final int[] PRICES={0,3};
	static final int[][] TINTS={{60,20,-30},{-20,0,40}};

	final HttpServer http;
	final Map<String,byte[]> blocks=new HashMap<>();
	final Map<String,List<Object[]>> scores=new HashMap<>();
	final Map<String,String> userProps=new HashMap<>();
	final Map<String,Integer> offers=new HashMap<>();
	boolean paid;

	public static void main(String[] args) throws IOException
	{
		int port=args.length>0?Integer.parseInt(args[0]):18080;
		String data=args.length>1?args[1]:"src/main/resources/golf.dat";
		new GolfServer(port,Files.readAllBytes(Paths.get(data)));
		System.out.println("GolfServer on port "+port);
	}

	public GolfServer(int port,byte[] golfDat) throws IOException
	{
		for(int c=0;c<KEYS.length;c++)
		{
			byte[][] course=buildCourse(golfDat,TINTS[c]);
			for(int b=0;b<4;b++)
				blocks.put(KEYS[c]+"."+b,course[b]);
		}
		http=HttpServer.create(new InetSocketAddress("localhost",port),0);
		http.createContext("/",this::handle);
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	// a test's own call: purchases are confirmed from now on
	public void setPaid(boolean p)
	{
		paid=p;
	}

	void handle(HttpExchange ex) throws IOException
	{
		DataInputStream in=new DataInputStream(ex.getRequestBody());
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		in.readInt();
		String user=in.readUTF();
		in.readInt();
		in.readInt();
		in.readUTF();
		in.readInt();
		String op=in.readUTF();
		out.writeInt(0);
		out.writeUTF(op);
		out.writeInt(0);
		synchronized(this)
		{
			answer(op,user,in,out);
		}
		byte[] body=bytes.toByteArray();
		ex.sendResponseHeaders(200,body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	void answer(String op,String user,DataInputStream in,DataOutputStream out) throws IOException
	{
		switch(op)
		{
			case "ContentService":
			{
				int kind=in.readInt();
				String name=in.readUTF();
				in.readInt();
				in.readInt();
				String key=in.readUTF();
				if(kind==2&&key.equals("courses"))
				{
					out.writeInt(1);
					out.writeInt(0);
					out.writeInt(KEYS.length);
					for(int i=0;i<KEYS.length;i++)
					{
						out.writeUTF(KEYS[i]);
						out.writeUTF(TITLES[i]);
						out.writeUTF("stand-in");
						out.writeInt(PRICES[i]);
						out.writeLong(0);
						out.writeUTF(KEYS[i]);
						out.writeInt(i+1);
					}
				}
				else if(kind==1&&blocks.containsKey(name))
				{
					out.writeInt(1);
					out.writeInt(1);
					out.writeUTF("course");
					out.writeUTF("");
					out.writeUTF(name);
					out.writeInt(0);
					out.writeLong(0);
					out.writeInt(0);
					out.writeInt(0);
					out.write(blocks.get(name));
				}
				else
					out.writeInt(-1);
				break;
			}
			case "SetUserProp":
			{
				String k=in.readUTF(), v=in.readUTF();
				userProps.put(user+"/"+k,v);
				out.writeInt(1);
				break;
			}
			case "LookupUserProp":
			{
				String v=userProps.get(user+"/"+in.readUTF());
				out.writeInt(v==null?-1:1);
				if(v!=null) out.writeUTF(v);
				break;
			}
			case "PurchaseItem":
			{
				String item=in.readUTF();
				int i=indexOf(item);
				if(i<0||PRICES[i]==0)
				{
					out.writeInt(0);
					out.writeUTF("");
				}
				else
				{
					offers.put(user,PRICES[i]);
					out.writeInt(PRICES[i]);
					out.writeUTF(TITLES[i]+" costs "+PRICES[i]+" credits. Buy it?");
				}
				break;
			}
			case "ConfirmPurchase":
			{
				int buy=in.readInt(), units=in.readInt();
				Integer offer=offers.remove(user);
				if(offer==null||offer!=units) out.writeInt(-1);
				else out.writeInt(buy==1&&!paid?0:1);
				break;
			}
			case "getHighScore":
			{
				int start=in.readInt(), count=in.readInt();
				List<Object[]> table=scores.getOrDefault(in.readUTF(),new ArrayList<>());
				int n=Math.max(0,Math.min(count,table.size()-start));
				out.writeInt(1);
				out.writeUTF("");
				out.writeInt(0);
				out.writeInt(table.size());
				out.writeInt(start);
				out.writeInt(n);
				for(int i=start;i<start+n;i++)
				{
					out.writeInt(i+1);
					out.writeUTF((String)table.get(i)[0]);
					out.writeInt((Integer)table.get(i)[1]);
					out.writeUTF("");
				}
				break;
			}
			case "addHighScore":
			{
				int score=in.readInt();
				String name=in.readUTF();
				List<Object[]> table=scores.computeIfAbsent(in.readUTF(),t->new ArrayList<>());
				int rank=0;
				while(rank<table.size()&&(Integer)table.get(rank)[1]<=score) rank++;
				table.add(rank,new Object[]{name,score});
				out.writeInt(rank+1);
				out.writeUTF(name+", you are number "+(rank+1)+" of "+table.size());
				break;
			}
			default:
				out.writeInt(-1);
		}
	}

	static int indexOf(String key)
	{
		for(int i=0;i<KEYS.length;i++)
			if(KEYS[i].equals(key)) return i;
		return -1;
	}

	/*
	 * A course as the game keeps it: four blocks, each starting with its own 2-byte big-endian
	 * length; laid end to end, shorts big-endian, offsets from 0 unless said otherwise.
	 * Block 0: @4/@6 hole table (18 x offset, length of the shape data), @8 tree table
	 * (3 x offset, length), @20 colour table T (3 tree palettes, colour steps dry/rain, colour bases
	 * dry/rain, each offset, length; T+28 offset of the two sky colours), then the data.
	 * Block 1 (at B): B+2/B+4 horizon PNG, B+6/B+8 rain palette (offsets from B).
	 * Block 2 (at TB): TB+2/TB+4 terrain table (offsets from TB, 18 x offset, length).
	 * Block 3: the 18 pars.
	 */
	static byte[][] buildCourse(byte[] dat,int[] tint)
	{
		int[] table=ints(dat,0,288);
		Block b0=new Block(32);
		int holes=b0.reserve(72);
		b0.putShort(4,holes);
		b0.putShort(6,72);
		Map<Integer,Integer> shapeAt=new HashMap<>();
		for(int h=0;h<18;h++)
		{
			int off=table[h*4], len=table[h*4+1];
			Integer at=shapeAt.get(off);
			if(at==null) shapeAt.put(off,at=b0.append(slice(dat,off,len)));
			b0.putShort(holes+h*4,at);
			b0.putShort(holes+h*4+2,len);
		}
		int trees=b0.reserve(12);
		b0.putShort(8,trees);
		int[][] treeData={{43991,170},{44161,170},{44331,85}};
		for(int i=0;i<3;i++)
		{
			b0.putShort(trees+i*4,b0.append(slice(dat,treeData[i][0],treeData[i][1])));
			b0.putShort(trees+i*4+2,treeData[i][1]);
		}
		int colours=b0.reserve(30);
		b0.putShort(20,colours);
		int[][] colourData={{44416,16},{44432,16},{44448,16},{44824,52},{44876,52},{44928,52},{44980,52}};
		for(int i=0;i<colourData.length;i++)
		{
			int[] v=ints(dat,colourData[i][0],colourData[i][1]);
			int[] steps=ints(dat,colourData[i==6?4:3][0],52);
			for(int k=0;k<v.length;k++)
				if(i<3)
					v[k]=tint(v[k],tint);
				else if(i>4)
				{
					// a base keeps room for 16 of its steps in each channel
					int c=tint(v[k],tint);
					for(int sh=0;sh<24;sh+=8)
						if((c>>sh&255)+16*(steps[k]>>sh&255)>255)
							c=c&~(255<<sh)|(255-16*(steps[k]>>sh&255))<<sh;
					v[k]=c;
				}
			b0.putShort(colours+i*4,b0.append(bytes(v)));
			b0.putShort(colours+i*4+2,colourData[i][1]);
		}
		int[] sky=ints(dat,45120,8);
		b0.putShort(colours+28,b0.append(bytes(new int[]{tint(sky[0],tint),tint(sky[1],tint)})));

		Block b1=new Block(10);
		int[] palette=ints(dat,45032,88);
		for(int k=1;k<palette.length;k++) palette[k]=tint(palette[k],tint);
		byte[] png=recolour(slice(dat,43209,782),tint);
		b1.putShort(2,b1.append(png));
		b1.putShort(4,png.length);
		b1.putShort(6,b1.append(bytes(palette)));
		b1.putShort(8,88);

		Block b2=new Block(6);
		int terrains=b2.reserve(72);
		b2.putShort(2,terrains);
		b2.putShort(4,72);
		Map<Integer,Integer> terrainAt=new HashMap<>();
		for(int h=0;h<18;h++)
		{
			int off=table[h*4+2], len=table[h*4+3];
			Integer at=terrainAt.get(off);
			if(at==null) terrainAt.put(off,at=b2.append(slice(dat,off,len)));
			b2.putShort(terrains+h*4,at);
			b2.putShort(terrains+h*4+2,len);
		}

		Block b3=new Block(2);
		b3.append(slice(dat,288,18));
		byte[] first=b0.bytes();
		// block 0 lies at 0: its offsets stay as they are
		return new byte[][]{first,b1.bytes(),b2.bytes(),b3.bytes()};
	}

	static int tint(int c,int[] t)
	{
		int r=Math.max(0,Math.min(255,(c>>16&255)+t[0]));
		int g=Math.max(0,Math.min(255,(c>>8&255)+t[1]));
		int b=Math.max(0,Math.min(255,(c&255)+t[2]));
		return r<<16|g<<8|b;
	}

	// the PNG with its PLTE colours tinted
	static byte[] recolour(byte[] png,int[] t)
	{
		for(int i=8;i+8<png.length;)
		{
			int len=ints(png,i,4)[0];
			if(new String(png,i+4,4).equals("PLTE"))
			{
				for(int k=i+8;k<i+8+len;k+=3)
				{
					int c=tint((png[k]&255)<<16|(png[k+1]&255)<<8|(png[k+2]&255),t);
					png[k]=(byte)(c>>16);
					png[k+1]=(byte)(c>>8);
					png[k+2]=(byte)c;
				}
				CRC32 crc=new CRC32();
				crc.update(png,i+4,len+4);
				byte[] v=bytes(new int[]{(int)crc.getValue()});
				System.arraycopy(v,0,png,i+8+len,4);
			}
			if(new String(png,i+4,4).equals("IEND"))
				return slice(png,0,i+12);
			i+=len+12;
		}
		return png;
	}

	static byte[] slice(byte[] b,int off,int len)
	{
		byte[] s=new byte[len];
		System.arraycopy(b,off,s,0,len);
		return s;
	}

	static int[] ints(byte[] b,int off,int len)
	{
		int[] v=new int[len/4];
		for(int i=0;i<v.length;i++)
			v[i]=(b[off+i*4]&255)<<24|(b[off+i*4+1]&255)<<16|(b[off+i*4+2]&255)<<8|(b[off+i*4+3]&255);
		return v;
	}

	static byte[] bytes(int[] v)
	{
		byte[] b=new byte[v.length*4];
		for(int i=0;i<v.length;i++)
			for(int k=0;k<4;k++)
				b[i*4+k]=(byte)(v[i]>>(24-8*k));
		return b;
	}

	// one block: a header of fixed slots, then appended data; the first short is the length
	static class Block
	{
		final ByteArrayOutputStream data=new ByteArrayOutputStream();
		byte[] head;

		Block(int headerSize)
		{
			head=new byte[headerSize];
			data.write(head,0,headerSize);
		}

		int reserve(int n)
		{
			return append(new byte[n]);
		}

		int append(byte[] b)
		{
			int at=data.size();
			data.write(b,0,b.length);
			return at;
		}

		void putShort(int at,int v)
		{
			byte[] b=data.toByteArray();
			b[at]=(byte)(v>>8);
			b[at+1]=(byte)v;
			data.reset();
			data.write(b,0,b.length);
		}

		byte[] bytes()
		{
			byte[] b=data.toByteArray();
			b[0]=(byte)(b.length>>8);
			b[1]=(byte)b.length;
			return b;
		}
	}
}
