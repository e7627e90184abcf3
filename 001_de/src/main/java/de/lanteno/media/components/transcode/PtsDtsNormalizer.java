package de.lanteno.media.components.transcode;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeValue;

/**
 * Shifts decode times so that a negative first decode time starts at zero. Presentation times are
 * shifted by the same amount.
 */
public class PtsDtsNormalizer extends BaseFilter {

	/**
	 * On the first packet a negative decode time is remembered and then subtracted from the decode time of all packets.
	 */
	private boolean firstFrame = true;
	/**
	 * Stays 0 when the first decode time is non-negative or not finite, which leaves all times
	 * unchanged.
	 */
	private long startPts = 0L;

	public VideoStream videoStream;

	public PtsDtsNormalizer() {
		super();
	}

	@Override
	public StageResult configure(Stream2 stream) {
		// Any stream is rebuilt as a video stream here, with no type check.
		VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
		streamBuilder.fromVideoStream(stream);

		videoStream = streamBuilder.buildVideoStream();

		return StageResult.of(videoStream, FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer buffer) {
		Sample packet = buffer.getMetadata(Sample.class);

		// Only the first processed packet sets the offset. configure does not reset this flag.
		if (firstFrame) {
			if (packet.getDecodeTime().isFinite() && packet.getDecodeTime().isLessThan(TimeValue.ZERO)) {
				// Example: a first decode time of -2 ticks gives startPts = -2. That packet's
				// decode time becomes 0, and a later one of 3 becomes 5.
				startPts = packet.getDecodeTime().ticks;
			}

			firstFrame = false;
		}

		TimeValue pts = packet.getPresentationTime();
		TimeValue dts = packet.getDecodeTime();

		if (!pts.isValid()) {
			// An invalid presentation time is replaced by the decode time before it is shifted.
			pts = dts;
		}

		PacketBuilder packetBuilder = new PacketBuilder();
		packetBuilder.from(packet);
		packetBuilder.setDts(dts.minus(startPts));
		packetBuilder.setPts(pts.minus(startPts));

		MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(buffer);
		builder.setMetadata(Sample.class, packetBuilder.build());
		builder.setMetadata(Stream2.class, videoStream);

		return builder.create();
	}

	@Override
	public String toString() {
		return "PTS/DTSNormalizer";
	}
}
