/*
 * Holds a chunk offset table in either the 32-bit stco or the 64-bit co64 layout, chosen by the
 * box type. Offsets come from parsing, from setChunkOffsets, or from repeated addChunkOffset
 * calls. After appending, updateEntryCount must run to trim the array, set entryCount and
 * recompute the size before writing. Any offset above 0xFFFFFFFF switches the type to co64, and no
 * method here switches it back.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

import java.util.Arrays;

public class STCO extends FullBox {
	public static final BoxType TYPE = BoxType.of("stco");
	
	public static final BoxType TYPE64 = BoxType.of("co64");

	private int entryCount;

	private long[] chunkOffsets;
	
	/**
	 * -1 means no appending is in progress; otherwise it is the slot of the last appended offset.
	 */
	private int lastIndex = -1;

	public STCO(BoxHeader header) {
		super(header, TYPE);
	}
	
	public STCO(BoxHeader header, BoxType type) {
		super(header, type);
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int getEntryCount() {
		return entryCount;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public long[] getChunkOffsets() {
		return chunkOffsets;
	}
	
	public void setChunkOffsets(long[] chunkOffsets) {
		Preconditions.checkNotNull(chunkOffsets);
		
		for (long chunkOffset : chunkOffsets) {
			if (chunkOffset > UnsignedInteger.MAX_VALUE.longValue()) {
				setType(TYPE64);
			}
		}
		
		this.chunkOffsets = chunkOffsets;
		// Keeps the caller's array itself and leaves append mode, so updateEntryCount counts the
		// whole array.
		this.lastIndex = -1;
		
		updateEntryCount();
	}
	
	public void addChunkOffset(long chunkOffset) {
		if (chunkOffset > UnsignedInteger.MAX_VALUE.longValue()) {
			setType(TYPE64);
		}
		
		// The first append starts at the end of the current array, or at slot 0 of a new 10-slot
		// array; later appends move to the next slot. Example: after setChunkOffsets with 3
		// entries, the first append writes slot 3 and the array grows to 14 slots.
		if (lastIndex++ == -1) {
			lastIndex = chunkOffsets == null ? 0 : chunkOffsets.length;
			chunkOffsets = chunkOffsets == null ? new long[10] : chunkOffsets;
		}
		
		chunkOffsets = Longs.ensureCapacity(chunkOffsets, lastIndex + 1, 10);
		
		chunkOffsets[lastIndex] = chunkOffset;
	}
	
	public void updateEntryCount() {
		if (lastIndex != -1) {
			chunkOffsets = Arrays.copyOf(chunkOffsets, lastIndex + 1);
		}
		entryCount = chunkOffsets.length;
		
		// Four bytes for the entry count, then 8 bytes per offset for co64 or 4 for stco.
		setSize(headerSize() + 4 + (chunkOffsets.length * (TYPE64.equals(getType()) ? 8 : 4)));
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    entryCount = in.readInt();
	    long available = getSize() - headerSize() - 4;
	    int entrySize = TYPE64.equals(getType()) ? 8 : 4;
	    // Dividing the remaining payload by the entry size keeps the reads inside the box; for
	    // example, 12 payload bytes allow at most 3 stco entries or 1 co64 entry.
	    Preconditions.checkArgument(entryCount >= 0 && entryCount <= available / entrySize,
	            "Invalid entry count %s for box size %s", entryCount, getSize());
	    chunkOffsets = new long[entryCount];
        for (int i = 0; i < entryCount; i++) {
            chunkOffsets[i] = TYPE64.equals(getType()) ? in.readLong() : UnsignedInts.toLong(in.readInt());
        }
	}
	
	@Override
	protected void writeFields(DataWriter out) {
	    out.writeInt(entryCount);
	    if (TYPE64.equals(getType())) {
	        for (int i = 0; i < entryCount; i++) {
                out.writeLong(chunkOffsets[i]);
            }
	    } else {
	        for (int i = 0; i < entryCount; i++) {
	            // stco entries keep only the low 32 bits, which is exact for any offset up to
	            // 0xFFFFFFFF.
	            out.writeInt((int) chunkOffsets[i]);
	        }
	    }
	}
}
