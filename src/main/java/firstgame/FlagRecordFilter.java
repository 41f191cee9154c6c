/*
 * Picks out record-store records whose leading int flag word shares at least one set bit with the
 * mask given at construction.
 */
package firstgame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class FlagRecordFilter implements RecordFilter
{
    int mask = 0;

    public FlagRecordFilter(int mask) {
        this.mask = mask;
    }
    
    @Override
    public boolean matches(final byte[] record) throws IllegalArgumentException {
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        int flags = 0;
        try {
            // Records hold an int flag word, a long, then a UTF string, and only the flags decide
            // the match. A record under four bytes leaves flags at 0 and is rejected.
            flags = dis.readInt();
            dis.readLong();
            dis.readUTF();
        } catch(EOFException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        } catch(IOException ioex) {
            System.out.println(ioex);
            ioex.printStackTrace();
        }
        // Example: flags 0x6 with mask 0x2 gives 0x2, a match.
        return ((flags & mask)!=0);
    }
}
