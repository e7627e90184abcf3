/*
 * Reads an ISO media file and emits its samples as media buffers in file-offset order across
 * tracks. The constructor parses the box tree from a seekable channel, and prepare builds a
 * SampleIterator from the sample tables of each track that the stream filter accepts. produce then
 * picks the iterator whose current sample lies earliest in the file, reads that sample with its
 * DTS and PTS, and advances it. Once every iterator is exhausted it closes the channel and returns
 * an end-of-stream buffer.
 */
package de.lanteno.media.isom.demux;

import com.google.common.base.Predicate;

import de.lanteno.content.InputSource2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.PipelineException;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.CTTS;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.qt.boxes.CSLG;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsomDemuxer extends PipelineElement implements Pipeline {
	private IsomFile boxReader;
	private MediaFile trackInfo;
	/**
	 * One per selected track, filled in prepare; produce scans them all on every call.
	 */
	private List<SampleIterator> sampleIterators = new ArrayList<>();
	/**
	 * Kept open after parsing and shared by all iterators; produce repositions it for each sample.
	 */
	private SeekableByteChannel channel;

	private IsomDemuxer(InputSource2 source) {
		boxReader = new IsomFile();
		try {
			// openChannel must return a seekable channel; any failure here, the cast included,
			// surfaces as a RuntimeException.
			this.channel = (SeekableByteChannel) source.openChannel();
			boxReader.read(channel);
		} catch (Exception ex) {
			throw new RuntimeException();
		}
		trackInfo = boxReader.toMedia();
	}

	public static IsomDemuxer open(InputSource2 source) {
		return new IsomDemuxer(source);
	}

	@Override
	public MediaFile getOutputConfig() {
		return trackInfo;
	}

	@Override
	public void prepare() {
		StreamConfigurator configurator = getStreamView();
		// The stream filter value is cast unchecked to a Guava predicate over tracks.
		Predicate<Track> predicate = (Predicate<Track>) getStreamFilter().getValue();
		for (TRAK trak : boxReader.<TRAK>findBoxes(BoxMatchers.pathMatcher("moov", "trak"))) {
			Track track = trak.getMedia();
			if (predicate.apply(track)) {
				SampleIterator iterator = new SampleIterator(trak, track);
				sampleIterators.add(iterator);
				configurator.addStream(iterator.getTrack());
			}
		}
	}

	@Override
	public void setPendingSeek(RationalTime time) {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

	@Override
	protected MediaBuffer produce() {
		SampleIterator earliest = null;
		// Comparison is strict, so on equal offsets the iterator earlier in the list wins.
		for (SampleIterator iterator : sampleIterators) {
			long offset = iterator.getOffset();
			if (offset == -1) {
				// iterator is done
			} else if (earliest == null || offset < earliest.getOffset()) {
				earliest = iterator;
			}
		}
		// No iterator has a sample left: release the channel and signal end of stream.
		if (earliest == null) {
			try {
				this.channel.close();
			} catch (IOException ex) {
				throw new PipelineException(ex);
			}
			return FlowControl.createEos((Track) null);
		}
		int sampleSize = earliest.getSampleSize();
		try {
			// Skips the seek when the previous read already ended at this sample, as with
			// consecutive samples of one chunk.
			if (this.channel.position() != earliest.getOffset()) {
				this.channel.position(earliest.getOffset());
			}
			// Rejects negative sizes and samples reaching past the end of the channel before a
			// buffer is allocated.
			if (sampleSize < 0 || sampleSize > this.channel.size() - earliest.getOffset()) {
				throw new IOException("Sample of " + sampleSize + " bytes at offset " + earliest.getOffset()
					+ " exceeds the end of the input");
			}
		} catch (IOException ex) {
			throw new PipelineException(ex);
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(sampleSize);
		try {
			this.channel.read(buffer);
		} catch (IOException ex) {
			throw new PipelineException(ex);
		}
		// Flip so position is zero and the limit marks the bytes read.
		buffer.flip();
		MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffer);

		Track track = earliest.getTrack();
		builder.setMediaType(track.getMediaType());
		builder.setMetadata(Track.class, track);
		PacketBuilder packet = new PacketBuilder();
		// Timestamps are counted in the track's time base units.
		packet
			.setDts(RationalTime.of(earliest.getDts(), track.getTimeBase()))
			.setPts(RationalTime.of(earliest.getPts(), track.getTimeBase()));
		builder.setMetadata(Source.class, packet.build());

		// Advance only after the timestamps are taken, since getDts and getPts read the current
		// index.
		earliest.advance();
		return builder.create();
	}

	@Override
	public void addStream(Track track) {
		throw new UnsupportedOperationException("not implemented!");	
	}
	@Override
	public void removeStream(Track track) {	
		throw new UnsupportedOperationException("not implemented!");
	}
	@Override
	public boolean isStreamActive(Track track) {
		throw new UnsupportedOperationException("not implemented!");
	}

	/*
	 * Walks the samples of a single track, giving the file offset, size and timestamps of the current one.
	 */
	private static class SampleIterator {
		/**
		 * Either one entry holding a size shared by every sample, or one size per sample.
		 */
		private int[] sampleSizes;
		private int sampleCount;
		private long[] chunkOffsets;
		private int[] samplesPerChunk;
		private int[] sampleDurations;
		private int[] compositionOffsets;
		/**
		 * -1 before the first advance and after the last sample; getOffset then reports -1 to mark
		 * the iterator done.
		 */
		private int sampleIndex = -1;
		private int chunkIndex = -1;
		/**
		 * Byte distance of the current sample from the start of its chunk.
		 */
		private int chunkByteOffset;
		private int samplesLeftInChunk;
		private final Track track;
		/**
		 * Taken from cslg, subtracted from DTS and added back in PTS; zero when there is no cslg.
		 */
		private int compositionShift;

		public SampleIterator(TRAK trak, Track track) {
			this.track = track;
			STSZ stsz = trak.findFirst(BoxMatchers.pathMatcher("stsz"));
			// A nonzero stsz size means all samples share it and the count comes from the box;
			// otherwise the per-sample table gives both sizes and count.
			if (stsz.getSampleSize() != 0) {
				sampleSizes = new int[] {stsz.getSampleSize()};
				sampleCount = stsz.getSampleCount();
			} else {
				sampleSizes = stsz.getEntrySizes();
				sampleCount = sampleSizes.length;
			}
			// Chunk offsets are read as unsigned 32-bit values and widened to long.
			chunkOffsets = Arrays.stream(trak.<STCO>findFirst(BoxMatchers.pathMatcher("stco")).getChunkOffsets())
					.mapToLong(Integer::toUnsignedLong).toArray();
			samplesPerChunk = trak.<STSC>findFirst(BoxMatchers.pathMatcher("stsc")).getSampleToChunkMap();
			STTS stts = trak.<STTS>findFirst(BoxMatchers.pathMatcher("stts"));
			// With a single stts run the one-entry deltas array is used, which getDts treats as a
			// constant duration.
			if (stts.getSampleCounts().length == 1) {
				sampleDurations = stts.getSampleDeltas();
			} else {
				sampleDurations = stts.getSampleDurations();
			}
			CTTS ctts = trak.<CTTS>findFirst(BoxMatchers.pathMatcher("ctts"));
			if (ctts != null) {
				compositionOffsets = ctts.expandedOffsets();
			}
			CSLG cslg = trak.findFirst(BoxMatchers.pathMatcher("cslg"));
			if (cslg != null) {
				compositionShift = cslg.getCompositionToDtsShift();
			}
			// samplesLeftInChunk starts at 0, so this first advance opens chunk 0 at byte 0 and
			// lands on sample 0.
			advance();
		}

		public Track getTrack() {
			return track;
		}

		public int getDts() {
			if (sampleDurations.length == 1) {
				// Constant duration times index; e.g. duration 1000 at sample 3 with no shift
				// gives DTS 3000.
				return sampleDurations[0] * sampleIndex - compositionShift;
			} else {
				throw new UnsupportedOperationException("not yet implemented");
			}
		}

		public int getPts() {
			if (compositionOffsets == null) {
				return getDts();
			} else {
				// Adds the per-sample composition offset and undoes the shift; e.g. DTS 3000 with
				// offset 2000 and no shift gives PTS 5000.
				return getDts() + compositionOffsets[sampleIndex] + compositionShift;
			}
		}

		public long getOffset() {
			// Chunk start plus the bytes of earlier samples in the same chunk.
			return sampleIndex == -1 ? -1 : (chunkOffsets[chunkIndex] + chunkByteOffset);
		}

		public int getSampleSize() {
			if (sampleSizes.length == 1) {
				return sampleSizes[0];
			} else {
				return sampleSizes[sampleIndex];
			}
		}

		public void advance() {
			// Past the last sample the iterator marks itself done instead of reading beyond its
			// tables.
			if (sampleIndex + 1 >= sampleCount) {
				sampleIndex = -1;
			} else {
				// When the chunk is used up, move to the next chunk at byte 0 and load its sample
				// count; else step past the current sample's bytes before the index moves. E.g.
				// two samples per chunk with sizes 10 and 20 put sample 1 at chunk start plus 10.
				if (--samplesLeftInChunk <= 0) {
					chunkByteOffset = 0;
					samplesLeftInChunk = samplesPerChunk[++chunkIndex];
				} else {
					chunkByteOffset += getSampleSize();
				}
				++sampleIndex;
			}
		}

		@Override
		public String toString() {
			// Calls getDts and getPts, so formatting fails the same way they do when the track has
			// more than one duration entry.
			return String.format("TrakIterator[type: %s, offset: %d, sampleSize: %d, dts: %d, pts: %d]",
				track.getMediaType(),
				getOffset(),
				getSampleSize(),
				getDts(),
				getPts()
			);
		}
	}
}
