/*
 * RecordStore filter that accepts a record when the UTF string stored after a leading int and long
 * equals the name given to the constructor.
 */
package firstgame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class NameRecordFilter implements RecordFilter
{
	String name;

	public NameRecordFilter(String name) {
		this.name = name;
	}

	public boolean matches(byte [] data) throws IllegalArgumentException
	{
		ByteArrayInputStream inRaw = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inRaw) ;
		String n = "";
		try {
			in.readInt();
			in.readLong();
			n = in.readUTF();
		}
		catch (EOFException e){
			System.out.println(e);
			e.printStackTrace();
		}
		catch (IOException e){
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (n.equals(name)) {
			Log.debug("match!!!");
			return true;
		} else {
			return false;
		}
	}
}
