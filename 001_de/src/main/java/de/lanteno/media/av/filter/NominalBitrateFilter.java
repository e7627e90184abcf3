package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.ColorDefaults;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.xdcam.XdcamPreset;

/**
 * Fills the colour fields that a video stream and its frames leave unset with the defaults that
 * {@link ColorDefaults} gives for the codec and frame size; fields already set are kept. Other
 * streams, and every stream while applyColorHeuristics is off, pass through unchanged.
 */
public class NominalBitrateFilter extends BaseFilter {

	/**
	 * The default is false: the filter then takes no stream.
	 */
	private final Attribute2<Boolean> applyColorHeuristics = AttributeFactory.create("applyColorHeuristics", false, false, Boolean.class, this);
	/**
	 * Set for MXF output: an XDCAM video stream then carries its preset's nominal bitrate as its
	 * bit rate, which the muxer writes.
	 */
	private final Attribute2<Boolean> nominalBitrate = AttributeFactory.create("nominalBitrate", false, false, Boolean.class, this);
	private VideoStream stream;

	public Attribute2<Boolean> getApplyColorHeuristics() {
		return applyColorHeuristics;
	}

	public Attribute2<Boolean> nominalBitrate() {
		return nominalBitrate;
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		if (!applyColorHeuristics.getValue() || !(inStream instanceof VideoStream)) {
			return StageResult.of(FrameFilter.Action.IGNORE);
		}
		this.stream = ColorDefaults.fillStreamDefaults((VideoStream) inStream);
		XdcamPreset xdcam = nominalBitrate.getValue() ? XdcamPreset.forStream(this.stream) : null;
		if (xdcam != null) {
			VideoStreamBuilder builder = new VideoStreamBuilder().fromVideoStream(this.stream);
			builder.setBitRate(xdcam.getBitrate());
			this.stream = builder.buildVideoStream();
		}
		return StageResult.of(this.stream, FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer buffer) {
		MediaBufferBuilder builder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
		builder.setMetadata(Stream2.class, this.stream);
		// packets keep their sample (timing, key flag), which a PROPAGATE copy leaves out
		Sample sample = buffer.findMetadata(Sample.class);
		if (sample != null) {
			builder.setMetadata(Sample.class, sample);
		}
		FrameParameters params = buffer.findMetadata(FrameParameters.class);
		if (params != null) {
			builder.setMetadata(FrameParameters.class, ColorDefaults.fillParamDefaults(this.stream.getCodec(), params));
		}
		// The protocol releases the input, so the output takes its own reference.
		return builder.create();
	}
}
