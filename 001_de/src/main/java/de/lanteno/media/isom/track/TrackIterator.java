/*
 * Walks one track's samples in order, turning its sample tables into a file offset, a size, and
 * decode and presentation times for the current sample. The constructor copies the tables out of
 * the track's boxes and calls advance once to stand on the first sample. Each later advance moves
 * to the next sample. A sampleIndex of -1 marks the end, which getOffset reports as -1.
 */
package de.lanteno.media.isom.track;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.isom.BoxQuery;
import de.lanteno.media.isom.boxes.CTTS;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.qt.boxes.CSLG;

class TrackIterator {
	
	private int[] sampleSizes;
	private int sampleCount;
	private int[] chunkOffsets;
	private int[] samplesPerChunk;
	private int[] sampleDurations;
	private int[] compositionOffsets;

	private int sampleIndex = -1;
	private int chunkIndex = -1;
	private int chunkPos;
	private int samplesLeftInChunk;
	private final Stream2 streamInfo;
	private int ctsShift;
	
	
	public TrackIterator(final TRAK track, final Stream2 streamInfo) {
		this.streamInfo = streamInfo;
		STSZ stsz = (STSZ) track.findFirst(BoxQuery.pathOf("stsz"));
		// A non-zero stsz sample size means every sample has that size. It is kept as a
		// one-element array that getSampleSize returns for every index.
		if (stsz.getSampleSize() != 0) {
			this.sampleSizes = new int[] {stsz.getSampleSize()};
			this.sampleCount = stsz.getSampleCount();
		} else {
			this.sampleSizes = stsz.getEntrySizes();
			this.sampleCount = this.sampleSizes.length;
		}
		this.chunkOffsets = ((STCO)track.findFirst(BoxQuery.pathOf("stco"))).getChunkOffsets();
		this.samplesPerChunk = ((STSC)track.findFirst(BoxQuery.pathOf("stsc"))).getSampleToChunkMap();
		STTS stts = (STTS) track.findFirst(BoxQuery.pathOf("stts"));
		if (stts.getSampleCounts().length == 1) {
			this.sampleDurations = stts.getSampleDeltas();
		} else {
			this.sampleDurations = stts.getSampleDurations();
		}
		final CTTS ctts = (CTTS) track.findFirst(BoxQuery.pathOf("ctts"));
		if (ctts != null) {
			this.compositionOffsets = ctts.expandedOffsets();
		}
		final CSLG cslg = (CSLG) track.findFirst(BoxQuery.pathOf("cslg"));
		if (cslg != null) {
			this.ctsShift = cslg.getCompositionToDtsShift();
		}
		
		this.advance();
	}
	
	public Stream2 getStreamInfo() {
		return this.streamInfo;
	}
	
	public int getDts() {
		if (this.sampleDurations.length == 1) {
			// Constant-duration case: with a delta of 1024 and no shift, sample 3 decodes at 3072.
			return this.sampleDurations[0] * this.sampleIndex - this.ctsShift;
		}
		throw new UnsupportedOperationException("not yet implemented");
	}
	
	public int getPts() {
		if (this.compositionOffsets == null) {
			return this.getDts();
		}
		// Adding ctsShift back cancels the shift taken off in getDts, so pts is delta * index plus
		// the composition offset.
		return this.getDts() + this.compositionOffsets[this.sampleIndex] + this.ctsShift;
	}
	
	public int getOffset() {
		return this.sampleIndex == -1 ? -1 : this.chunkOffsets[this.chunkIndex] + this.chunkPos;
	}
	
	public int getSampleSize() {
		if (this.sampleSizes.length == 1) {
			return this.sampleSizes[0];
		}
		return this.sampleSizes[this.sampleIndex];
	}
	
	public void advance() {
		if (this.sampleIndex + 1 >= this.sampleCount) {
			this.sampleIndex = -1;
		} else {
			// samplesLeftInChunk starts at 0, so the first call opens chunk 0. Within a chunk the
			// position grows by the size of the sample being left, read before sampleIndex moves
			// on. Sizes 10, 20 and 30 give positions 0, 10 and 30.
			if (--this.samplesLeftInChunk <= 0) { // We're into a new chunk
				this.chunkPos = 0;
				this.samplesLeftInChunk = this.samplesPerChunk[++this.chunkIndex];
			} else {
				this.chunkPos += this.getSampleSize();
			}
			++this.sampleIndex;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("TrakIterator[type: %s, offset: %d, sampleSize: %d, dts: %d, pts: %d]", this.streamInfo.getMediaType(), this.getOffset(), this.getSampleSize(), this.getDts(), this.getPts());
	}
}
