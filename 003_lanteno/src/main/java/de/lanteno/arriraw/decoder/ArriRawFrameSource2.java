/*
 * Reads a numbered sequence of ARRIRAW frame files as one video stream in a media pipeline. The
 * constructor decodes only the first frame's header to describe the stream. After that, each
 * produce call reads one whole frame file into native memory and emits it as a timestamped
 * key-frame buffer. produce, setPendingSeek and reset share nextFrameIndex and pendingSeekFrame,
 * so a seek or reset moves where the next produce call reads. Past the last index, produce returns
 * end-of-stream.
 */
package de.lanteno.arriraw.decoder;

import com.google.common.base.Preconditions;

import de.lanteno.arriraw.ArriRawImageDecoder;
import de.lanteno.arriraw.ArriRawLibrary;
import de.lanteno.arriraw.RawImageMetadata;
import de.lanteno.content.InputSource2;
import de.lanteno.content.ResourceException;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArriRawFrameSource2 extends PipelineElement implements Pipeline {

	private static final Logger logger2 = LoggerFactory.getLogger(ArriRawFrameSource2.class);

	private final FrameSequence input;
	private final ArriRawVideoStream stream;

	private VideoTrack currentStreamInfo;
	/**
	 * Index of the next frame produce will try. It starts at the sequence's first index and
	 * advances by one per index, including indices that have no frame.
	 */
	private long nextFrameIndex;
	/**
	 * Target frame index written by setPendingSeek, possibly from another thread, and taken by the
	 * next produce call; -1 means no seek is pending.
	 */
	private volatile long pendingSeekFrame = -1L;

	private ArriRawFrameSource2(FrameSequence input) {
		// Both checks run before any native work, so a missing library or a sequence with zero
		// total size fails here with an exception.
		Preconditions.checkState(ArriRawLibrary.isAvailable(), "ArriSDK is not available");
		Preconditions.checkArgument(input != null && input.getTotalSize() > 0L, "arri input is null or empty");
		this.input = input;
		this.nextFrameIndex = input.getFirstIndex();

		ByteBuffer content = null;
		ArriRawImageDecoder decoder = null;
		RawImageMetadata metadata = null;
		try {
			// Only the first frame is read: its header, together with the first and last index and
			// the total size, describes the whole sequence.
			content = readAllBytes(input.getFrame(input.getFirstIndex()));

			decoder = ArriRawImageDecoder.create();
			metadata = RawImageMetadata.create();
			decoder.readWithMetadata(metadata, BytePointer.fromByteBuffer(content), content.limit());

			this.stream = new ArriRawVideoStream(metadata.getArriFileHeader(), input.getFirstIndex(), input.getLastIndex(), input.getTotalSize());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The first frame's bytes, the decoder and the metadata are released here whether or
			// not reading the header succeeded.
			STDLib.freeByteBuffer(content);
			ArriRawImageDecoder.delete(decoder);
			RawImageMetadata.delete(metadata);
		}
	}

	public static ArriRawFrameSource2 register(FrameSequence input) {
		return new ArriRawFrameSource2(input);
	}

	@Override
	protected void prepare() {
		StreamConfigurator configurator = getStreamView();
		currentStreamInfo = stream.getVideoTrack();
		// currentStreamInfo is set before filtering, so isStreamActive matches this track even
		// when the filter rejects it and it is never added.
		if (getStreamFilter().getValue().apply(currentStreamInfo)) {
			configurator.addStream(currentStreamInfo);
		}
	}

	@Override
	public MediaFile getOutputConfig() {
		return stream;
	}

	@Override
	public void setPendingSeek(RationalTime targetTime) {
		Preconditions.checkNotNull(targetTime);
		// The target time is converted to the track's time base and its tick count is used
		// directly as a frame index, matching produce, where index i gets pts i in that base.
		pendingSeekFrame = targetTime.convertTo(stream.getVideoTrack().getTimeBase()).ticks;
	}

	@Override
	public void addStream(Track stream) {}

	@Override
	public void removeStream(Track stream) {
		super.removeStream(stream);
	}

	@Override
	public boolean isStreamActive(Track stream) {
		// Before prepare runs, currentStreamInfo is null, so every track is reported inactive.
		return stream != null && stream.equals(currentStreamInfo);
	}

	@Override
	protected synchronized MediaBuffer produce() {
		// A pending seek replaces the read position once and is then cleared; a seek set after
		// this check takes effect on the following call.
		if (pendingSeekFrame != -1L) {
			nextFrameIndex = pendingSeekFrame;
			pendingSeekFrame = -1L;
		}

		// indices without a frame are skipped
		while (nextFrameIndex <= input.getLastIndex()) {
			final InputSource2 frame = input.getFrame(nextFrameIndex);
			if (frame != null) {
				// If the time base is 1/24, index 48 gives a pts of 48/24 = 2 s; the duration is
				// always one frame at the track's frame rate.
				RationalTime startTime = RationalTime.of(nextFrameIndex, currentStreamInfo.getTimeBase());
				RationalTime duration = RationalTime.ofFrameRate(1L, currentStreamInfo.getFrameRate());

				MediaBufferBuilder builder = new MediaBufferBuilder();
				builder.setMetadata(Track.class, currentStreamInfo);
				builder.setPts(startTime);
				builder.setDuration(duration);
				builder.setMetadata(FlowControl.class, FlowControl.DATA);
				final ByteBuffer content = readAllBytes(frame);
				builder.setBuffers(content);
				// The native copy of the frame is freed by the callback given to setFlags, not by
				// this method.
				builder.setFlags(() -> STDLib.freeByteBuffer(content));

				PacketBuilder packetBuilder = new PacketBuilder();
				packetBuilder.setPts(startTime);
				packetBuilder.setDts(startTime);
				packetBuilder.setDuration(duration);
				// Every packet is a key frame with dts equal to pts and an offset of -1.
				packetBuilder.setKeyFrame(true);
				packetBuilder.setOffset(-1L);
				builder.setMetadata(Source.class, packetBuilder.build());

				nextFrameIndex++;
				return builder.create();
			} else {
				nextFrameIndex++;
			}
		}

		// Reached when the read position passes the last index, including after a seek beyond it.
		return FlowControl.createEos(currentStreamInfo);
	}

	@Override
	public synchronized void reset() {
		// Rewinds to the first frame; a pending seek is not cleared and still overrides this on
		// the next produce call.
		nextFrameIndex = input.getFirstIndex();
		super.reset();
	}

	@Override
	public synchronized void dispose() {}

	private static ByteBuffer readAllBytes(InputSource2 inputSource2) {
		// The channel is closed by try-with-resources. The malloc'd memory belongs to the caller,
		// and both callers free it with STDLib.freeByteBuffer.
		try (SeekableByteChannel handle = (SeekableByteChannel) inputSource2.openChannel()) {
			long remaining = handle.size();
			BytePointer cBuffer = STDLib.malloc(remaining).asBytePointer();
			ByteBuffer target = cBuffer.asByteBuffer(remaining);
			// Reads until the buffer is full or read returns -1 at end of stream; the loop body is
			// empty because read advances target's position.
			while (target.hasRemaining() && handle.read(target) >= 0) {
			}
			// A new view is returned because target's position now sits at its end; the new view
			// starts at 0 with a limit equal to the channel size.
			return cBuffer.asByteBuffer(remaining);
		} catch (IOException e) {
			throw new ResourceException(e);
		}
	}
}
