/*
 * Holds a sample size table: a uniform size, a sample count and, only when the uniform size is 0,
 * one 32-bit size per sample. Sizes come from parsing, from setSampleSizes, or from addSampleSize
 * calls. After addSampleSize, finishSampleSizes must run to trim the array and set sampleCount and
 * the box size.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

import java.util.Arrays;

public class STSZ extends FullBox {
	public static final BoxType TYPE = BoxType.of("stsz");

	private int uniformSize;

	private int sampleCount;

	private int[] sampleSizes;
	
	/**
	 * -1 until the first addSampleSize call, then the slot of the last size added.
	 */
	private int lastIndex = -1;

	public STSZ(BoxHeader header) {
		super(header, TYPE);
		setSize(headerSize() + 2*4);
	}

	@BoxField
	@FixedBits(bits = 32)
	public int getUniformSize() {
		return uniformSize;
	}

	public void setUniformSize(int uniformSize) {
		this.uniformSize = uniformSize;
	}

	@BoxField
	@FixedBits(bits = 32)
	public int getSampleCount() {
		return sampleCount;
	}

	@BoxField
	@FixedBits(bits = 32)
	public int[] getSampleSizes() {
		return sampleSizes;
	}
	
	public void addSampleSize(int sampleSize) {
		// The first call starts a new 10-slot array; later calls grow it to the needed slot plus
		// 10 spare slots when full.
		if (lastIndex++ == -1) {
			sampleSizes = new int[10];
		}
		
		sampleSizes = Ints.ensureCapacity(sampleSizes, lastIndex + 1, 10);
		
		sampleSizes[lastIndex] = sampleSize;
	}
	
	public void finishSampleSizes() {
		// With a nonzero uniform size no table is written, so the count and the size are left
		// unchanged.
		if (uniformSize != 0) {
			return;
		}
		
		if (lastIndex != -1) {
			sampleSizes = Arrays.copyOf(sampleSizes, lastIndex + 1);
		}
		
		// Example: three addSampleSize calls leave lastIndex at 2, so the 10-slot array is cut to
		// 3, sampleCount becomes 3 and the size becomes header + 8 + 12.
		sampleCount = sampleSizes.length;
		
		setSize(headerSize() + (2*4) + (sampleSizes.length * 4));
	}
	
	public void setSampleSizes(int[] sampleSizes) {
		Preconditions.checkNotNull(sampleSizes);
		
		this.sampleSizes = sampleSizes;
		this.lastIndex = -1;
		
		// The size is reset first, so it stays valid even when finishSampleSizes returns early for
		// a uniform size.
		setSize(headerSize() + (2*4));
		finishSampleSizes();
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    uniformSize = in.readInt();
	    sampleCount = in.readInt();
	    if (uniformSize != 0) {
	        sampleSizes = new int[0];
	    } else {
	        long available = getSize() - headerSize() - 2*4;
	        Preconditions.checkArgument(sampleCount >= 0 && sampleCount <= available / 4,
	                "Invalid sample count %s for box size %s", sampleCount, getSize());
    	    sampleSizes = new int[sampleCount];
    	    for (int i = 0; i < sampleCount; i++) {
    	        sampleSizes[i] = in.readInt();
    	    }
	    }
	}
	
	@Override
	public void writeFields(DataWriter out) {
	    out.writeInt(uniformSize);
	    out.writeInt(sampleCount);
	    // Writes the whole array after sampleCount, so the two must agree, which finishSampleSizes
	    // ensures.
	    if (uniformSize == 0) {
	        for (int sampleSize : sampleSizes) {
                out.writeInt(sampleSize);
            }
	    }
	}
}
