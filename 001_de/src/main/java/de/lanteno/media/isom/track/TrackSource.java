/*
 * Reads samples from a parsed movie file as pipeline buffers. The constructor opens a seekable
 * channel on the source, parses the file and builds container metadata. linkSelectors then creates
 * a TrackIterator and a stream for each moov/trak box the filter accepts. produce interleaves
 * those tracks by reading the pending sample with the lowest file offset and attaching media type,
 * stream and timing metadata, until every iterator is exhausted and end-of-stream is returned.
 * linkSelectors must run before produce; otherwise no tracks are known, and the first produce call
 * closes the channel and returns end-of-stream.
 */
package de.lanteno.media.isom.track;

import com.google.common.base.Predicate;

import de.lanteno.content.ByteSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PipelineException;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.isom.BoxQuery;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.boxes.TRAK;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class TrackSource extends AVElement implements PipelineNode {

	private MovieFile isomFile;
	private MediaContainer format;
	private List<TrackIterator> tracks = new ArrayList<>();
	private SeekableByteChannel channel;

	
	private TrackSource(final ByteSource source) {
		this.isomFile = new MovieFile();
		// Any exception from opening or parsing, including a channel that is not a
		// SeekableByteChannel, surfaces as a RuntimeException.
		try {
			this.channel = (SeekableByteChannel) source.openChannel();
			this.isomFile.read(channel);
		} catch (Exception ex) {
			throw new RuntimeException();
		}
		this.format = this.isomFile.buildMetadata();
	}
	
	
	public static TrackSource open(final ByteSource source) {
		return new TrackSource(source);
	}

	
	@Override
	public MediaContainer getDescriptor() {
		return this.format;
	}
	
	
	/**
	 * Creates a track iterator and a stream for every track accepted by the filters.
	 */
	@Override
	public void linkSelectors() {
		StreamGraph graph = getStreamView();
		Predicate<Stream2> selector = (Predicate<Stream2>) getFilters().getValue();
		
		for (TRAK trak : this.isomFile.<TRAK>findAll(BoxQuery.pathOf("moov","trak"))) {
			Stream2 stream = trak.getTrack();
			if (selector.apply(stream)) {
				TrackIterator track = new TrackIterator(trak, stream);
				this.tracks.add(track);
				graph.addStream(track.getStreamInfo());
			}
		}
	}
	
	
	@Override
	public void seek(TimeValue target) {
		throw new UnsupportedOperationException("Not yet implemented!");
	}
	
	
	@Override 
	protected MediaBuffer produce() {
		TrackIterator listener = null;
		
		// Picks the track whose next sample lies earliest in the file, so reads move forward
		// through interleaved data. With next offsets 1000 and 800, the second track is read.
		for (TrackIterator track : this.tracks) {
			int position = track.getOffset();
			if (position == -1) {
				continue;
			} else if (listener == null || position < listener.getOffset()) {
				listener = track;
			}
		}
		if (listener == null) {
			try {
				this.channel.close();
			} catch (IOException ex) {
				throw new PipelineException(ex);
			}
			return FlowControl.eos(null);
		}
		int sampleSize = listener.getSampleSize();
		try {
			// Repositions only when the channel is not already at the sample, so adjacent samples
			// are read without a seek.
			if (this.channel.position() != listener.getOffset()) {
				this.channel.position(listener.getOffset());
			}
			// Rejects a size that runs past the end of the file before allocating; offset 900 with
			// sample size 200 in a 1000-byte file fails.
			if (sampleSize < 0 || sampleSize > this.channel.size() - listener.getOffset()) {
				throw new IOException("Sample size " + sampleSize + " exceeds the remaining file length");
			}
		} catch (IOException ex) {
			throw new PipelineException(ex);
		}
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleSize);
		try {
			this.channel.read(byteBuffer);
		} catch (IOException ex) {
			throw new PipelineException(ex);
		}
		byteBuffer.flip();
		
		MediaBufferBuilder bufferBuilder = new MediaBufferBuilder().setBuffers(byteBuffer);
		Stream2 stream = listener.getStreamInfo();
		bufferBuilder.setMediaType(stream.getMediaType());
		bufferBuilder.setMetadata(Stream2.class, stream);
		
		PacketBuilder packetBuilder = new PacketBuilder();
		packetBuilder.setDts(TimeValue.of(listener.getDts(), stream.getTimeBase())).setPts(TimeValue.of(listener.getPts(), stream.getTimeBase()));
		bufferBuilder.setMetadata(Sample.class, packetBuilder.build());
		// Advances only after reading the size and times, since those getters use the current
		// sample index.
		listener.advance();
		
		return bufferBuilder.create();
	}

	
	@Override
	public void queueFor(Stream2 stream) { // TODO: not yet implemented.
		throw new UnsupportedOperationException("not implemented!");
	}

	
	@Override
	public void removeStream2(Stream2 stream) {
		// TODO: not yet implemented.
		throw new UnsupportedOperationException("not implemented!");
	}

	
	@Override
	public boolean containsStream(Stream2 stream) {
		// TODO: not yet implemented.
		throw new UnsupportedOperationException("not implemented!");
	}
}
