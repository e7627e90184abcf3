/*
 * Holds a track-reference box whose children are read only through a private registry that knows
 * the timecode reference type. Writing emits the box header and then the children. The nested
 * timecode reference stores a flat list of 32-bit values. Its size is derived from the entry
 * count, and the header size comes from Box2.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;
import java.util.Arrays;

public class TREF extends Box2 {
	
	public static final FourCC TYPE = FourCC.of("tref");

	/**
	 * This registry, not the global one, decides how child types are parsed inside this box.
	 */
	private static final BoxRegistry referenceTypes;
	static {
		referenceTypes = new BoxRegistry();
		referenceTypes.register(TMCD.class);
	}
	
	public TREF(MovieFile isomFile) {
		super(isomFile, TYPE);
		setSize(this.headerSize());
	}

	@Override
	public void read(ByteReader reader) {
		readChildrenWith(reader, referenceTypes);
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		writeChildren(writer);
	}

	public static class TMCD extends Box2 {
		
		public static final FourCC TYPE = FourCC.of("tmcd");
		
		/**
		 * Each entry occupies 4 bytes in the payload.
		 */
		private int[] timecodes;

		public TMCD(MovieFile isomFile) {
			super(isomFile, TYPE);
			setSize(this.headerSize());
		}

		@MethodMarker
		@Width3(intSize = 32)
		public int[] getTimecodes() {
			return timecodes;
		}

		public void setTimecodes(int[] timecodes) {
			this.timecodes = timecodes;
			// The size is kept in step with the array, at 4 bytes per entry; a null array throws
			// NullPointerException here.
			setSize(headerSize() + timecodes.length * 4);
		}

		@Override
		public void read(ByteReader reader) {
			// The entry count is the payload divided by 4, and any remainder bytes are not read. A
			// negative or oversized payload is rejected with IllegalArgumentException.
			long payload = getSize() - headerSize();
			Preconditions.checkArgument(payload >= 0 && payload / 4 <= Integer.MAX_VALUE - 8,
					"invalid tmcd box size");
			int count = (int) (payload / 4);
			// The array starts at no more than 1024 entries and doubles only as reads succeed. For
			// example, a count of 3000 grows 1024, then 2048, then 3000, so a declared size alone
			// cannot force one huge allocation.
			int[] values = new int[Math.min(count, 1024)];
			for (int i = 0; i < count; i++) {
				if (i == values.length) {
					values = Arrays.copyOf(values, (int) Math.min(count, (long) values.length * 2));
				}
				values[i] = reader.readInt();
			}
			timecodes = values;
		}

		@Override
		public void write(ByteWriter writer) throws IOException {
			super.write(writer);
			// timecodes must be set before writing; the values follow the header in array order.
			for (int i : timecodes) {
				writer.writeInt(i);
			}
		}
	}
}
