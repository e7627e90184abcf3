/*
 * Converts the file's seconds-based timestamps and four-character codes to Java values, and reads
 * runs of sibling boxes. readBoxes reads each header, gets a Box2 subclass from the registry, lets
 * that box consume its own payload, then attaches it to the parent and the target list.
 */
package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

public class BoxReader {

    private static final int EPOCH_OFFSET = 2082844800;

    public static Date toDate(long date) {
        // Subtracting the offset maps the file's epoch onto Java's, so a stored value of
        // EPOCH_OFFSET gives Date(0); multiplying by 1000 turns seconds into milliseconds.
        return new Date((date - EPOCH_OFFSET) * 1000);
    }

    public static long toMacTime(Date date) {
        return date.getTime() / 1000 + EPOCH_OFFSET;
    }

    public static String toFourCC(int n) {
        return new String(Ints.toByteArray(n));
    }

    public static int fromFourCC(String s) {
        Preconditions.checkArgument(s != null && s.length() == 4, "Invalid string %s", s);
        try {
            byte[] b = s.getBytes("ISO-8859-1");
            return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError();
        }
    }

    /**
     * Reads all boxes between the given range which presumable are children to the given parent.
     */
    static void readBoxes(MovieFile file, ByteReader reader, long endPosition, Box2 parent, BoxRegistry types, List<Box2> target) {
        for (;;) {
            try {
                // abort if we reached the end of the container
                if (endPosition != 0 && reader.position() > endPosition - 8) {
                    break;
                }
                // read data and create data structure
                BoxHeader header = readHeader(reader);
                if (header == null) {
                    break;
                }
                Box2 box = types.create(file, FourCC.fromInt(header.type));
                // These are set before read because read and headerSize use the size and the large
                // flag to decide how many bytes to consume.
                box.setSize(header.size);
                box.setLarge(header.large);
                box.read(reader);
                box.setParent(parent);
                target.add(box);
            } catch (Exception e) {
                // the reader throws EOFException without declaring it
                if (!(e instanceof EOFException)) {
                    throw e;
                }
                // default implementation ignores EOF
                break;
            }
        }
    }

    /**
     * Reads the size and type from file.
     */
    private static BoxHeader readHeader(ByteReader reader) {
        BoxHeader header = new BoxHeader();
        long size = reader.readInt();
        header.large = (size == 1);
        int type = reader.readInt();
        header.type = type;
        // A 32-bit size of 1 means a 64-bit size follows the type field.
        if (size == 1) {
            size = reader.readLong();
        }
        header.size = size;
        return header;
    }
    
}
