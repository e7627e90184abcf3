/*
 * Filter whose configure step builds one replacement video stream from the source stream's XDCAM
 * profile and stores it in videoStream. process then attaches that same stream to every buffer, so
 * configure must run first. Until configure has stored a stream, process returns each buffer
 * retained and unchanged. A stream without an XDCAM profile makes configure return IGNORE.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.EncoderInfo;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.codec.MediaCodec;

/**
 * For video streams with an XDCAM profile, sets the container FourCC and XDCAM metadata of the stream and attaches the
 * updated stream to every buffer.
 */
public class XdcamMetadataSetter extends BaseFilter {

	public VideoStream videoStream;

	public XdcamMetadataSetter() {
		super();
	}

	@Override
	public StageResult configure(Stream2 stream) {
		// Non-video streams fail with IllegalStateException rather than being ignored.
		Preconditions.checkState(stream instanceof VideoStream, this + " used with non-video stream " + stream);

		VideoStream videoStream = (VideoStream) stream;
		XdcamPreset xdcamProfile = XdcamPreset.forStream(videoStream);
		if (xdcamProfile == null) {
			// No stream is stored on this path, so process keeps returning retained buffers.
			return StageResult.of(FrameFilter.Action.IGNORE);
		}

		VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
		streamBuilder.fromVideoStream(videoStream);

		MediaCodec codecDescriptor = MediaCodec.fromProfile(xdcamProfile);
		streamBuilder.setFourCC(FourCC.of(codecDescriptor.getFourCc()));

		// The encoder info is parsed from the codec descriptor's label and attached to the stream
		// as an EncoderInfo extension.
		EncoderInfo xdcamMetadata = EncoderInfo.parse(codecDescriptor.getLabel());
		streamBuilder.addExtensionType(EncoderInfo.class, xdcamMetadata);

		this.videoStream = streamBuilder.buildVideoStream();

		return StageResult.of(this.videoStream, FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer sample) {
		if (videoStream == null) {
			return sample.retain();
		}

		MediaBufferBuilder builder = MediaBufferBuilder.from(sample, MetadataMode.PROPAGATE);
		// The packet metadata is copied over explicitly, while the stream entry is replaced with
		// the rebuilt stream.
		builder.setMetadata(Sample.class, sample.getMetadata(Sample.class));
		builder.setMetadata(Stream2.class, videoStream);

		return builder.create();
	}

	@Override
	public String toString() {
		return "XDCAMMetadataSetter";
	}
}
