/*
 * Turns video tracks into FFmpeg buffer-source arguments and turns each AVFrame leaving the
 * buffersink end of a filter graph into a MediaBuffer. The constructor registers the source config
 * and installs a timestamp calculator. configure fills the pixelFormat attribute from the track
 * when it is unset, so getArgs can read it. createOutputTrack describes the output from the
 * negotiated filter link. toFrame wraps each frame's planes and takes pts and duration from the
 * calculator and color and aspect data from the configured track.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.primitives.Ints;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.pipeline.timing.TimestampCalculator;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoFrame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class BufferSinkPipeline extends FilterPipe {

	//------------------------------------------------------------------------------------------------------------------

	public final BufferSourceConfig<VideoTrack> bufferFilter = new BufferSourceConfig<VideoTrack>() {

		@Override
		public String getBufferName() {
			return "buffer";
		}

		@Override
		public String getArgs(VideoTrack track) {
			// The attribute wins when set; otherwise the track's own pixel format is used.
			PixelFormat pixelFormat = BufferSinkPipeline.this.getPixelFormat()
				.valueOrDefault(track.getPixelFormat()); // overridable by attr

			// For a 1920x1080 track with time base 1/25, square pixels and frame rate 25/1 this
			// yields
			// video_size=1920x1080:pix_fmt=N:time_base=1/25:pixel_aspect=1/1:frame_rate=25/1,
			// where N is the numeric AVPixelFormat value rather than a format name.
			String args = String.format(
				"video_size=%dx%d:pix_fmt=%d:time_base=%d/%d:pixel_aspect=%d/%d:frame_rate=%d/%d",
				track.getWidth(),
				track.getHeight(),
				AVPixelFormat.fromPixelFormat(pixelFormat).value(),
				track.getTimeBase().getNumerator(),
				track.getTimeBase().getDenominator(),
				track.getPixelAspectRatio().getNumerator(),
				track.getPixelAspectRatio().getDenominator(),
				track.getFrameRate().getNumerator(),
				track.getFrameRate().getDenominator()
			);

			return args;
		}
	};

	/**
	 * Not required and without a default, so it stays null until a caller or configure sets it.
	 */
	private final Attribute2<PixelFormat> pixelFormat = Attributes2.create("pixelFormat", null, false, PixelFormat.class, this);

	//------------------------------------------------------------------------------------------------------------------

	public BufferSinkPipeline() {
		super();
		getBufferSources().register(bufferFilter);

		// Pts is read in the track's getTimeBase() time base. Every frame gets the same
		// duration, derived from the HRD params.
		getTimestampCalculator().setValue(new TimestampCalculator() {

			@Override
			public RationalTime calculatePts(AVFrame frame, Track track) {
				// frame.pts() is taken as ticks of the track's time base without conversion to the
				// filter link's time base.
				return RationalTime.of(frame.pts(), track.getTimeBase());
			}

			@Override
			public RationalTime calculateDuration(AVFrame frame, Track track) {
				// Ignores the frame and casts the track, so a non-video track fails with a
				// ClassCastException.
				return ((VideoTrack)track).getFrameRate().toTimestamp();
			}
		});
	}

	public Attribute2<PixelFormat> getPixelFormat() {
		return pixelFormat;
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	public FrameFilter.Decision configure(Track track) {

		// Runs before super.configure so the buffer-source arguments see a value; a value set
		// beforehand is left untouched.
		if (getPixelFormat().getValue() == null) {
			getPixelFormat().setValue(((VideoTrack)track).getPixelFormat());
		}

		return super.configure(track);
	}

	/**
	 * Width, height, pixel format, time base and sample aspect come from the negotiated filter
	 * link, so they can differ from pvTrack; everything else is copied from pvTrack.
	 */
	protected VideoTrack buildOutputTrack(VideoTrack pvTrack) {

		AVFilterLink sourceLink = getFilterLink();
		AVPixelFormat format = AVPixelFormat.fromValue(sourceLink.format());

		VideoStreamBuilder builder = new VideoStreamBuilder();

		builder.copyFrom2(pvTrack);
		builder.setWidth(sourceLink.w());
		builder.setHeight(sourceLink.h());
		builder.setTimeBase(TimeBase.of(sourceLink.time_base().num(), sourceLink.time_base().den()));

		// The UNSET_TIME_BASE sentinel passes through as is; a real duration is converted, e.g.
		// 250 ticks at 1/25 become 10000 ticks at a link time base of 1/1000.
		builder.setDuration(pvTrack.getDurationPts() == Track.UNSET_TIME_BASE
			? Track.UNSET_TIME_BASE
			: pvTrack.getDurationPts().convertTo(builder.getTimeBase())
		);

		builder.setStartTime(pvTrack.getStartPts().convertTo(builder.getTimeBase()));

		// A link format with no AVPixelFormat match leaves the output pixel format null.
		builder.setPixelFormat(format == null ? null : format.toPixelFormat());

		builder.setPixelAspectRatio(AspectRatio.of4(sourceLink.sample_aspect_ratio().num(), sourceLink.sample_aspect_ratio().den()));

		// Sets the bit rate to -1 instead of keeping pvTrack's value.
		builder.setBitRate(-1L);

		return builder.buildVideoStream();
	}

	@Override
	protected String getFilterName() {
		return "buffersink";
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	protected MediaBuffer toFrame(AVFrame frame) {

		RationalTime pts = getTimestampCalculator().getValue().calculatePts(frame, getConfiguredTrack());
		RationalTime duration = getTimestampCalculator().getValue().calculateDuration(frame, getConfiguredTrack());

		Pointer[] data = frame.data();
		PixelFormat format = AVPixelFormat.fromValue(frame.format()).toPixelFormat();

		var buffers = new ArrayList<ByteBuffer>();
		var strides = new LinkedList<Integer>();
		var linesize = frame.linesize();
		// Only the first four plane pointers are examined and null ones are skipped, so buffers
		// and strides stay aligned with each other but not necessarily with plane indices.
		for (int i = 0; i < 4; ++i) {
			var buffer = data[i];
			if (buffer != null) {
				var height = format.planeHeight(i, frame.height());
				// A plane with linesize -1920 and 1080 rows gives -2073600, which is flipped to
				// 2073600 bytes while the stride stays -1920.
				var size = linesize[i] * height;
				// negative line sizes denote bottom-up planes
				if (size < 0) {
					size = -size;
				}
				buffers.add(buffer.asByteBuffer(size));
				strides.add(linesize[i]);
			}
		}

		var videoFrame = new VideoFrameBuilder();
		videoFrame.setWidth(frame.width());
		videoFrame.setHeight(frame.height());
		videoFrame.setProfileName(((VideoTrack)getConfiguredTrack()).getCleanAperture());
		videoFrame.setSampleAspectRatio(((VideoTrack)getConfiguredTrack()).getPixelAspectRatio());
		videoFrame.setPixelFormat(format);
		videoFrame.setColorRange(((VideoTrack)getConfiguredTrack()).getColorRange());
		videoFrame.setColorSpace(((VideoTrack)getConfiguredTrack()).getColorSpaceInfo());

		// Strides are in the same order as the buffers list.
		videoFrame.setStrides(Ints.toArray(strides));

		videoFrame.setKeyFrame(frame.key_frame() != 0);
		videoFrame.setDuration(duration);
		// ProRes frames get no frame type; other codecs map pict_type to a VideoFrame type.
		videoFrame.setFrameType(((VideoTrack)getConfiguredTrack()).getCodecId().equals(VideoCodec.PRORES)
			? null
			: frame.pict_type().toVideoFrameType()
		);
		videoFrame.setPts(pts);

		var frame2 = videoFrame.build();

		var builder = new MediaBufferBuilder()
			.setBuffers(buffers);
		// The release callback frees the native AVFrame that the plane pointers point into.
		builder.setFlags(() -> {
			frame.free();
		});

		// Both the track and the per-frame description travel as class-keyed metadata on the
		// buffer.
		builder.setMetadata(Track.class, getConfiguredTrack());
		builder.setMetadata(VideoFrame.class, frame2);

		builder.setPts(pts);
		builder.setDuration(duration);

		return builder.create();
	}

	@Override
	protected Track createOutputTrack(Track track) {
		// The cast means only video tracks are accepted here.
		return buildOutputTrack((VideoTrack)track);
	}
}
