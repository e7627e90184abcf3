/*
 * Holds a sample-to-chunk table as three parallel arrays, one row per entry: first chunk, samples
 * per chunk and sample description index. Entries come from parsing, from setEntries, or from runs
 * built with startRun and then addChunk or addChunks. When building runs, updateEntries must
 * follow to flush the last run, trim the arrays and set the size. writeFields emits the arrays'
 * length as the entry count, then each row as three 32-bit values.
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

public class STSC extends FullBox {
	public static final BoxType TYPE = BoxType.of("stsc");

	private int entryCount;
	
	private ChunkRun pendingRun;
	
	/**
	 * Index of the last row filled by flushRun; -1 while none has been filled.
	 */
	private int lastRunIndex = -1;
	
	private int[] firstChunks = new int[10];
	
	private int[] samplesPerChunk = new int[10];
	
	private int[] sampleDescriptionIndices = new int[10];
		
	public STSC(BoxHeader header) {
		super(header, TYPE);
		setSize(headerSize() + 4 + 3*4);
	}
	
	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}
	
	public int getEntryCount() {
		return entryCount;
	}
	
	public void startRun(int sampleDescriptionIndex) {
		// The pending run is flushed before it is replaced, and its firstChunk is read afterwards,
		// so flushRun must leave pendingRun in place.
		flushRun();
		
		ChunkRun chunkRun = new ChunkRun();
		chunkRun.firstChunk = pendingRun != null ? pendingRun.firstChunk + 1 : 1;
		chunkRun.sampleDescriptionIndex = sampleDescriptionIndex;
		pendingRun = chunkRun;
	}
	
	public void addChunk(long sampleCount) {
		// startRun must have been called first, because pendingRun is null until then.
		pendingRun.chunkCount += sampleCount;
		pendingRun.samplesPerChunk++;
	}
	
	public void addChunks(long sampleCount, long chunkCount) {
		pendingRun.chunkCount += sampleCount;
		pendingRun.samplesPerChunk+=chunkCount;
	}
	
	public void updateEntries() {
		flushRun();
		
		int length = lastRunIndex + 1;
		
		// With no rows recorded, the arrays are left as they are. Otherwise they are cut to
		// exactly lastRunIndex + 1 rows, so writeFields emits no spare slots.
		if (lastRunIndex != -1 && length != firstChunks.length) {
			firstChunks = Arrays.copyOf(firstChunks, length);
			samplesPerChunk = Arrays.copyOf(samplesPerChunk, length);
			sampleDescriptionIndices = Arrays.copyOf(sampleDescriptionIndices, length);
		}
		
		setSize(headerSize() + 4 + (firstChunks.length * 4 * 3));
	}
	
	// Appends the pending run to the entry tables unless it continues the last entry
	private void flushRun() {
		if (pendingRun == null) {
			return;
		}
		
		if (lastRunIndex != -1 && sampleDescriptionIndices[lastRunIndex] == pendingRun.sampleDescriptionIndex
				&& samplesPerChunk[lastRunIndex] == pendingRun.samplesPerChunk) {
			samplesPerChunk[lastRunIndex] = pendingRun.samplesPerChunk;
		} else {
			// Each table grows to the needed slot plus 10 spare slots when full, which keeps the
			// three tables the same length.
			++lastRunIndex;
			
			// Prepare index
			firstChunks = Ints.ensureCapacity(firstChunks, lastRunIndex + 1, 10);
			samplesPerChunk = Ints.ensureCapacity(samplesPerChunk, lastRunIndex + 1, 10);
			sampleDescriptionIndices = Ints.ensureCapacity(sampleDescriptionIndices, lastRunIndex + 1, 10);
			
			firstChunks[lastRunIndex] = pendingRun.firstChunk;
			samplesPerChunk[lastRunIndex] = pendingRun.samplesPerChunk;
			sampleDescriptionIndices[lastRunIndex] = pendingRun.sampleDescriptionIndex;
		}
	}
	
	public void setEntries(int[] firstChunks, int[] samplesPerChunk, int[] sampleDescriptionIndices) {
		// The arrays are kept as given, not copied. They must be equally long because writeFields
		// indexes all three by the length of firstChunks.
		Preconditions.checkArgument(firstChunks.length == samplesPerChunk.length && firstChunks.length == sampleDescriptionIndices.length);
		this.firstChunks = firstChunks;
		this.samplesPerChunk = samplesPerChunk;
		this.sampleDescriptionIndices = sampleDescriptionIndices;
		
		setSize(headerSize() + 4 + (firstChunks.length * 4 * 3));
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int[] getFirstChunks() {
		return firstChunks;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int[] getSamplesPerChunk() {
		return samplesPerChunk;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int[] getSampleDescriptionIndices() {
		return sampleDescriptionIndices;
	}
	
	/**
	 * Expands the table to one samples-per-chunk value per chunk. Each entry fills the slots from
	 * its first chunk up to the next entry's first chunk, and the last entry fills only the final
	 * slot. Example: firstChunks {1,3,6} with samplesPerChunk {4,2,5} gives {4,4,2,2,2,5}. A table
	 * with at most one entry returns samplesPerChunk itself. firstChunks must ascend, since run
	 * lengths are the differences between neighbours.
	 */
	public int[] expandSamplesPerChunk() {
		if (firstChunks.length <= 1) {
			return samplesPerChunk;
		}
		
		int len = firstChunks[firstChunks.length - 1];
		int[] ret = new int[len];
		ret[ret.length - 1] = samplesPerChunk[firstChunks.length - 1];
		int p = 0;
		
		for (int i = 0; i < firstChunks.length - 1; i++) {
			int num = firstChunks[i + 1] - firstChunks[i];
			for (int j = 0; j < num; j++) {
				ret[p++] = samplesPerChunk[i];
			}
		}
		return ret;
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    // Reads into a local count, so parsing leaves the entryCount field unchanged.
	    int entryCount = in.readInt();
	    long available = getSize() - headerSize() - 4;
	    // Each row takes 12 bytes, so 24 payload bytes after the count allow at most 2 entries.
	    Preconditions.checkArgument(entryCount >= 0 && entryCount <= available / 12,
	            "Invalid entry count %s for box size %s", entryCount, getSize());
	    firstChunks = new int[entryCount];
        samplesPerChunk = new int[entryCount];
        sampleDescriptionIndices = new int[entryCount];
	    for (int i = 0; i < entryCount; i++) {
            firstChunks[i] = in.readInt();
            samplesPerChunk[i] = in.readInt();
            sampleDescriptionIndices[i] = in.readInt();
	    }
	}
	
	@Override
	protected void writeFields(DataWriter out) {
	    // The written count comes from the array length, not from the entryCount field.
	    out.writeInt(firstChunks.length);
	    
	    for (int i = 0; i < firstChunks.length; i++) {
            out.writeInt(firstChunks[i]);
            out.writeInt(samplesPerChunk[i]);
            out.writeInt(sampleDescriptionIndices[i]);
        }
	}
}
