/*
 * Holds a track reference box whose payload is child boxes, parsed through a registry that maps
 * only the nested TMCD class. The nested TMCD extends ContainerBox, but its parseFields reads the
 * payload as a list of 32-bit values instead of child boxes. setValues keeps that box's size in
 * step with the list.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;

public class TREF extends ContainerBox {
	public static final BoxType TYPE = BoxType.of("tref");
	
	private static final BoxRegistry REGISTRY = new BoxRegistry();
	
	static {
		REGISTRY.register(TMCD.class);
	}

	public TREF(BoxHeader header) {
		super(header, TYPE);
		setSize(headerSize());
	}
	
	@Override
	public void parseFields(DataReader in) {
		parseChildren(in, REGISTRY);
	}

	/**
	 * A separate class from the TMCD sample entry that STSD registers.
	 */
	public static class TMCD extends ContainerBox {
		public static final BoxType TYPE = BoxType.of("tmcd");
		
		private int[] values;

		public TMCD(BoxHeader header) {
			super(header, TYPE);
			setSize(headerSize());
		}
		
		@BoxField
		@FixedBits(bits = 32)
		public int[] getValues() {
			return values;
		}
		
		public void setValues(int[] values) {
			this.values = values;
			// Four bytes per value after the header.
			setSize(headerSize() + (values.length * 4));
		}

		@Override
		public void parseFields(DataReader in) {
			// Example: a size of 20 with an 8-byte header gives 3 values; any 1 to 3 leftover
			// bytes are not read.
			long available = (getSize() - headerSize()) / 4;
			Preconditions.checkArgument(available >= 0 && available <= Integer.MAX_VALUE,
					"Invalid box size %s", getSize());
			int n = (int) available;
			values = new int[n];
			for (int i = 0; i < n; i++) {
				values[i] = in.readInt();
			}
		}
		
		@Override
		protected void writeFields(DataWriter out) {
		    for (int value : values) {
	            out.writeInt(value);
	        }
		}
	}
}
