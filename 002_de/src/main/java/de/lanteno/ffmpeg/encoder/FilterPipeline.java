/*
 * Turns a list of filter stages into output streams for a pipeline element that takes no
 * configuration. When the element starts, each stage gets a placeholder track: raw video sized by
 * this element's width, height and frame rate, or audio taken from the stage's own attributes. The
 * stage's buffer-source name and arguments are stored in an "FFFilterSource" URI on that track.
 * The stage is then configured with the track, and the track it returns is registered as an
 * element stream. Buffers are then produced through a stream selector chosen at start, so onStart
 * must run before produceBuffer.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.NoConfigElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class FilterPipeline extends AbstractAVElement implements NoConfigElement {
	/**
	 * Stages in the order they are configured; the constructor sets this to an empty ArrayList.
	 */
	private final Attribute2<List<FilterStage<? extends MediaTrack>>> filters;
	/**
	 * Width, height and frame rate feed only the video placeholder tracks built in toStream.
	 */
	private final Attribute2<Integer> width = AttributeFactory.create("width", 640, false, Integer.class, this);
	private final Attribute2<Integer> height = AttributeFactory.create("height", 320, false, Integer.class, this);
	private final Attribute2<FrameRate> frameRate = AttributeFactory.create("frameRate", FrameRate.DEFAULT, false, FrameRate.class, this);

	/**
	 * Set in onStart; produceBuffer reads it without a null check.
	 */
	private StreamSelector delegate;

	public FilterPipeline() {
		this.filters = AttributeFactory.create("filter", new ArrayList<FilterStage<? extends MediaTrack>>(), false, List.class, this);
	}

	/**
	 * Only VideoSinkFilter and AudioSinkFilter stages are accepted, and any other stage type
	 * throws IllegalStateException; streamIndex is a local, so every track gets index 0.
	 */
	private MediaTrack toStream(FilterStage filter) {
		int streamIndex = 0;
		if (filter instanceof VideoSinkFilter) { // video
			VideoSinkFilter videoFilter = (VideoSinkFilter) filter;
			FrameContextBuilder builder = new FrameContextBuilder();
			builder.setFrameRate(frameRate.getValue());
			builder.setEnabled(true);
			builder.setIndex(streamIndex++);
			builder.setScanType(ScanType.PROGRESSIVE);
			builder.setStartTime(Timestamp2.ZERO);
			builder.setColorPrimaries((ColorPrimaries)null);
			builder.setHeight(getHeight().getValue());
			builder.setWidth(getWidth().getValue());
			builder.setOffsets((long[])null);
			builder.setAspectRatio(AspectRatio.of(1, 1));
			builder.setPixelFormat(videoFilter.getPixelFormat().get());
			builder.setCodec(Codec.RAW_VIDEO);

			builder.setRatio(MediaTrack.UNSET_RATIO);
			builder.setDuration(-1L);
			// The same frame rate sets both the track's rate and its clock, so one tick is one
			// frame period.
			builder.setClock(TimeBase.fromRate(frameRate.getValue().getRate()));

			try {
				FilterArgs filterArgs = (FilterArgs) videoFilter.getBufferSrcCfg().get();
				// getArgs sees a track built before the URI is set, so every field except the URI
				// is present; a name "buffer" with args "a" yields the scheme-specific part
				// "buffer=a".
				String uri = filterArgs.getName() + "=" + filterArgs.getArgs(builder.build());
				builder.setUri(new URI("FFFilterSource", uri, null));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return builder.build();
		} else if (filter instanceof AudioSinkFilter) { // audio
			AudioSinkFilter audioFilter = (AudioSinkFilter) filter;
			AudioStreamBuilder builder = new AudioStreamBuilder();
			builder.setDuration(-1L);
			builder.setRatio(MediaTrack.UNSET_RATIO);
			builder.setIndex(streamIndex++);
			builder.setStartTime(Timestamp2.ZERO);
			builder.setFrameSize(1);
			// Audio uses a 1/1 clock and a frame size of 1, unlike video, which derives its clock
			// from the frame rate.
			builder.setClock(TimeBase.of(1L, 1L));
			builder.setChannelLayout(audioFilter.getChannelLayout().getValue());
			builder.setSampleFormat(audioFilter.getSampleFormat().getValue());
			builder.setSampleRate(audioFilter.getSampleRate().getValue());

			try {
				FilterArgs filterArgs = (FilterArgs) audioFilter.getBufferSrcCfg().getValue();
				String uri = filterArgs.getName() + "=" + filterArgs.getArgs(builder.build());
				builder.setUri(new URI("FFFilterSource", uri, null));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return builder.build();
		} else {
			throw new IllegalStateException("unknown filter type");
		}
	}


	public Attribute2<Integer> getWidth() {
		return this.width;
	}

	public Attribute2<Integer> getHeight() {
		return this.height;
	}

	public Attribute2<FrameRate> getFrameRate() {
		return frameRate;
	}


	public Attribute2<List<FilterStage<? extends MediaTrack>>> getFilters() {
		return filters;
	}

	/**
	 * Stages are configured in list order, and each one adds the track from its FilterResult; if
	 * no out stream exists afterwards, the precondition throws IllegalStateException.
	 */
	@Override
	protected void onStart() {
		StreamGraph elementStreams = getElementStreams();
		List<FilterStage<? extends MediaTrack>> currentFilter = filters.getValue();
		for (FilterStage filter : currentFilter) {
			MediaTrack stream = toStream(filter);
			elementStreams.addStream(filter.configure(stream).getTrack());
		}

		Preconditions.checkState(!elementStreams.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");

		// A single stage uses FirstStreamSelector; zero or several stages use
		// PriorityStreamSelector.
		if (currentFilter.size() == 1) {
			this.delegate = new FirstStreamSelector();
		} else {
			this.delegate = new PriorityStreamSelector();
		}
	}

	/**
	 * The filter list is read again on each call, so the selector sees the current attribute
	 * value.
	 */
	@Override
	protected MediaBuffer produceBuffer() {
		final List<FilterStage<? extends MediaTrack>> currentFilter = getFilters().getValue();
		return delegate.selectNext(currentFilter);
	}
}
