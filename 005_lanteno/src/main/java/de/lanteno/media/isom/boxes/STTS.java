/*
 * Holds a time-to-sample table as run-length pairs of sample count and sample delta. addSample
 * appends one sample at a time and updates the box size on every call. It extends the last run
 * when the delta repeats and opens a new run otherwise. Only indices 0 through lastIndex are
 * valid; slots beyond it are spare capacity that getTotalDuration and writeFields skip.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class STTS extends FullBox {
	public static final BoxType TYPE = BoxType.of("stts");
	
	/**
	 * Index of the last valid run; -1 while there are none.
	 */
	public int lastIndex = -1;

	private int[] sampleCounts;

	private int[] sampleDeltas;

	public STTS(BoxHeader header) {
		super(header, TYPE);
		setSize(headerSize() + 4);
	}
	
	public long getTotalDuration() {
		long totalDuration = 0;
		
		for (int i = 0; i <= lastIndex; i++) {
			// The long cast keeps count times delta from overflowing int.
			totalDuration += (long) sampleCounts[i] * sampleDeltas[i];
		}
		
		return totalDuration;
	}
	
	public void addSample(int sampleDelta) {
		// Example: deltas 1000, 1000, 500 give counts {2,1}, deltas {1000,500} and lastIndex 1.
		// That is a total duration of 2500 and a size of header + 4 + 16.
		if (sampleDeltas != null && lastIndex >= 0 && sampleDelta == sampleDeltas[lastIndex]) {
			sampleCounts[lastIndex]++;
		} else {
			if (sampleDeltas == null || sampleCounts.length <= lastIndex + 1) {
				sampleCounts = growArray(sampleCounts);
				sampleDeltas = growArray(sampleDeltas);
			}
			
			sampleCounts[++lastIndex] = 1;
			sampleDeltas[lastIndex] = sampleDelta;
		}
		setSize(headerSize() + 4 + ((lastIndex + 1) * 8));
	}
	
	/**
	 * Returns a 10-slot array for null; otherwise returns a copy 10 slots longer.
	 */
	private static int[] growArray(int[] in) {
		if (in == null) {
			return new int[10];
		}
		
		int[] out = new int[in.length + 10];
		System.arraycopy(in, 0, out, 0, in.length);
		
		return out;
	}

	@BoxField
	@FixedBits(bits = 32)
	public int[] getSampleCounts() {
		return sampleCounts;
	}
	
	public void setSampleCounts(int[] sampleCounts) {
		this.sampleCounts = sampleCounts;
		this.lastIndex = this.sampleCounts.length - 1;
		setSize(headerSize() + 4 + (this.sampleCounts.length * 4 * 2));
	}

	@BoxField
	@FixedBits(bits = 32)
	public int[] getSampleDeltas() {
		return sampleDeltas;
	}
	
	public void setSampleDeltas(int[] sampleDeltas) {
		this.sampleDeltas = sampleDeltas;
		// lastIndex is taken from sampleCounts, so setSampleCounts must be called before this
		// method.
		this.lastIndex = sampleCounts.length - 1;
		setSize(headerSize() + 4 + (sampleDeltas.length * 4 * 2));
	}
	
	public int[] expandSampleDeltas() {
		int size = 0;
		
		// Spare slots hold a count of 0 and so add no samples; the example above expands to {1000,
		// 1000, 500}.
		for (int i = 0; i < sampleCounts.length; i++) {
			size += sampleCounts[i];
		}
		
		int[] out = new int[size];
		int j = 0;
		
		for (int i = 0; i < sampleCounts.length; i++) {
			for (int k = 0; k < sampleCounts[i]; k++) {
				out[j++] = sampleDeltas[i];
			}
		}
		
		return out;
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    int entryCount = in.readInt();
	    long available = getSize() - headerSize() - 4;
	    // Each pair takes 8 bytes, so 16 payload bytes after the count allow at most 2 entries.
	    Preconditions.checkArgument(entryCount >= 0 && entryCount <= available / 8,
	            "Invalid entry count %s for box size %s", entryCount, getSize());
	    sampleCounts = new int[entryCount];
	    sampleDeltas = new int[entryCount];	    
	    for (int i = 0; i < entryCount; i++) {
	        sampleCounts[i] = in.readInt();
	        sampleDeltas[i] = in.readInt();
	    }
	    lastIndex = entryCount - 1;
	}
	
	@Override
	protected void writeFields(DataWriter out) {
	    out.writeInt(lastIndex + 1);
	    for (int i = 0; i <= lastIndex; i++) {
	        out.writeInt(sampleCounts[i]);
	        out.writeInt(sampleDeltas[i]);
        }
	}
}
