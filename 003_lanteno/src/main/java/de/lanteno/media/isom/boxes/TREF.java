package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.util.Arrays;

public class TREF extends Box {
	
	public static final BoxType TYPE = BoxType.fromString("tref");

	/**
	 * Only tmcd children get a typed box here.
	 */
	private static final Registry referenceTypes;
	static {
		referenceTypes = new Registry();
		referenceTypes.register(TMCD.class);
	}
	
	public TREF(IsomFile isomFile) {
		super(isomFile, TYPE);
		setSize(this.headerSize());
	}

	@Override
	public void applyHeader(BoxReader reader) {
		readChildren(reader, referenceTypes);
	}

	public static class TMCD extends Box {
		
		public static final BoxType TYPE = BoxType.fromString("tmcd");
		
		private int[] timecodes;

		public TMCD(IsomFile isomFile) {
			super(isomFile, TYPE);
			setSize(this.headerSize());
		}

		@MethodMarker
		@Width3(bits = 32)
		public int[] getTimecodes() {
			return timecodes;
		}

		public void setTimecodes(int[] timecodes) {
			this.timecodes = timecodes;
			// The size tracks the array, at 4 bytes per timecode. For example, 3 timecodes give a
			// payload of 12 bytes.
			setSize(headerSize() + timecodes.length * 4);
		}

		@Override
		public void applyHeader(BoxReader reader) {
			long payload = totalSize() - headerSize();
			// This bounds the count so the cast to int below cannot overflow.
			Preconditions.checkArgument(payload >= 0 && payload / 4 <= Integer.MAX_VALUE - 8,
					"invalid tmcd box size");
			int count = (int) (payload / 4);
			// The array starts small and doubles only as values are actually read, so a declared
			// size alone cannot force a large allocation. For example, 2500 values grow the array
			// 1024 → 2048 → 2500.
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
		protected void writeContent(BoxWriter writer) {
			for (int i : timecodes) {
				writer.writeInt(i);
			}
		}
	}
}
