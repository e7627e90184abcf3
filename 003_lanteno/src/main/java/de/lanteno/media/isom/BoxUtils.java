/*
 * Converts box times, counted in seconds from the Mac epoch, to and from java.util.Date, converts
 * four-character codes to and from their int form, and parses a run of boxes. readBoxes reads each
 * header, asks the registry for a box object of that type, lets the box read its own body, and
 * appends it to the caller's list. It stops at the parent's end, on a size smaller than the
 * header, when a box does not advance the stream, or at end of stream.
 */
package de.lanteno.media.isom;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import de.lanteno.media.av.FourCC;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.primitives.Ints.toByteArray;
import static de.lanteno.media.av.FourCC.fromInt;

public class BoxUtils
{
	private static final int macEpochOffset = 2082844800;

	public static Date toDate(long time)
	{
		// Subtracting the offset moves seconds to the Unix epoch and * 1000 gives milliseconds;
		// e.g. time 2082844800 maps to Date(0).
		return new Date((time - macEpochOffset) * 1000);
	}

	public static long toMacTime(Date date)
	{
		// Milliseconds are cut to whole seconds before the offset is added.
		return date.getTime() / 1000 + macEpochOffset;
	}

	public static String intToFourCc(int cc)
	{
		return new String(toByteArray(cc));
	}

	public static int fourCcToInt(String fourCc)
	{
		checkArgument(fourCc != null && fourCc.length() == 4, "Invalid string %s", fourCc);

		byte[] bytes;
		try
		{
			bytes = fourCc.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AssertionError();
		}

		// Big-endian packing; each & 0xff stops sign extension of bytes above 0x7F.
		return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
	}

	static void readBoxes(MovieFile isom, ByteReader reader, long parentBoxEnd, Box2 parent, BoxRegistry registry,
	                      List<Box2> boxes)
	{
		try
		{
			// a parent end of 0 means: read boxes until the end of the stream
			while (parentBoxEnd == 0 || reader.position() <= parentBoxEnd - 8)
			{

				// The loop starts a box only if 8 header bytes fit before parentBoxEnd; e.g. with
				// an end of 100 a box may start at 92 but not at 93.
				long boxStart = reader.position();
				Header2 header = readHeader(reader);
				// 8 for a plain header, 16 when a 64-bit size follows.
				long headerLength = reader.position() - boxStart;

				// a size of 0 means: the box extends to the end of the stream;
				// any other size has to cover at least the header itself
				if (header.size != 0 && header.size < headerLength)
				{
					break;
				}

				FourCC type = fromInt(header.type);
				Box2 b = registry.create(isom, type);
				// Size and large flag are set before read so they are already on the box while it
				// reads its body.
				b.setSize(header.size);
				b.setLarge(header.large);
				b.read(reader);
				b.setParent(parent);

				boxes.add(b);

				// Stops the loop from running forever when a box leaves the reader where it
				// started.
				if (reader.position() <= boxStart)
				{
					// the box did not advance the stream
					break;
				}
			}
		}
		catch (EOFException e)
		{
			// end of stream reached
		}
	}

	private static Header2 readHeader(ByteReader reader) throws EOFException
	{
		Header2 header = new Header2();

		long size = reader.readInt();
		// A 32-bit size of 1 means the real size follows the type as a 64-bit value.
		header.large = size == 1;

		header.type = reader.readInt();

		if (size == 1)
		{
			size = reader.readLong();
		}

		header.size = size;

		return header;
	}

	private static class Header2
	{
		int type;
		long size;
		boolean large;

		@Override
		public String toString()
		{
			return "Header[" + fromInt(type) + ", size=" + size + ", isLarge=" + large + "]";
		}
	}
}
