/*
 * Runs FFmpeg's buffersink at the end of a filter graph and turns the frames it yields into
 * MediaBuffers. configure fills the pixelFormat attribute from the input stream when it is unset,
 * and wrapFilter passes that single format to the sink's pix_fmts option. convertStream builds the
 * output VideoStream from the input stream, overridden by the output link's size, frame rate, time
 * base and aspect ratio. wrapFrame exposes each frame's planes as ByteBuffers and attaches
 * FrameParameters and timestamps from the FrameTimestamps generator. The AVFrame is freed only by
 * the callback handed to setFlags.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.primitives.Ints;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BufferSinkFilter extends FilterPipe
{
	/**
	 * Installs the buffer source descriptor and a FrameTimestamps generator bound to this filter.
	 * wrapFrame later reads pts and duration from that generator.
	 */
	public BufferSinkFilter()
	{
		super();
		getFilterDescriptor().setValue(FILTER_CONFIG);
		getPtsGenerator().setValue(new FrameTimestamps(this));
	}

	/**
	 * Shared descriptor. Its arguments come entirely from the VideoStream passed to getArguments.
	 */
	public static final FilterConfig<VideoStream> FILTER_CONFIG = new BufferFilterDescriptor();

	/**
	 * Output pixel format requested from the sink. It is null until a caller or configure sets it.
	 */
	private final Attribute2<PixelFormat> pixelFormat = AttributeFactory.create("pixelFormat", null, false, PixelFormat.class, this);

	/**
	 * Returns the pixelFormat attribute itself, so callers can set the sink format before
	 * configure runs.
	 */
	public Attribute2<PixelFormat> createSinkFilter()
	{
		return pixelFormat;
	}

	@Override
	public StageResult configure(Stream2 inputStreamInfo)
	{
		// An explicitly set format wins, and only a null value takes the input's format. The cast
		// assumes the input is a VideoStream.
		if(createSinkFilter().getValue() == null)
		{
			createSinkFilter().setValue(((VideoStream) inputStreamInfo).getPixelFormat());
		}
		
		return super.configure(inputStreamInfo);
	}

	/**
	 * Copies the input stream's properties, then overrides them with the values reported by the
	 * negotiated output link.
	 */
	protected VideoStream buildConfigFromLink(VideoStream input)
	{
		AVFilterLink outputLink = getOutputLink();
		
		// This local shadows the pixelFormat field. It holds the format actually negotiated on the
		// link, and that is what the output stream reports.
		AVPixelFormat pixelFormat = AVPixelFormat.fromValue(outputLink.format());

		VideoStreamBuilder config = new VideoStreamBuilder();
		
		config.fromVideoStream(input);
		
		int num = outputLink.frame_rate().num();
		int den = outputLink.frame_rate().den();
		
		// A 0/0 link rate keeps the input's frame rate, and 1/0 clears it to null. Any other pair,
		// for example 30000/1001, becomes the new rate.
		if(num != 0 || den != 0)
		{
			if(num == 1 && den == 0)
			{
				config.setFrameRate((FrameRate) null);
			}
			else
			{
				config.setFrameRate(FrameRate.of2(num, den));
			}
		}
		
		config.setWidth(outputLink.w());
		config.setHeight(outputLink.h());
		
		config.setTimeBase(TimeBase.of(outputLink.time_base().num(), outputLink.time_base().den()));
		
		// An undefined start time stays undefined. Otherwise the start time and duration are
		// rescaled into the link's time base. The input answers its start time through getDuration()
		// and its duration through getStartTime() (DefaultStream's getters are crosswise).
		config.setStartTime(!input.getDuration().isValid() ? TimeValue.INVALID : input.getDuration().convertTo(config.getTimeBase()));
		config.setDuration(input.getStartTime().convertTo(config.getTimeBase()));
		
		// The null check covers fromValue returning null. In that case the output pixel format is
		// left unset.
		PixelFormat outputPixelFormat = pixelFormat == null ? null : pixelFormat.toPixelFormat();
		
		config.setPixelFormat(outputPixelFormat);
		
		config.setPixelAspectRatio(AspectRatio.of(outputLink.sample_aspect_ratio().num(), outputLink.sample_aspect_ratio().den()));
		// The bit rate is set to -1 instead of being copied from the input stream.
		config.setBitRate(-1L);
		
		return config.buildVideoStream();
	}

	@Override
	protected AVFilterContext wrapFilter(AVFilterContext avFilterContext)
	{
		// list of accepted formats, terminated by AV_PIX_FMT_NONE
		IntPointer values = IntPointer.of(new int[] { AVPixelFormat.fromPixelFormat(pixelFormat.getValue()).value(), AVPixelFormat.AV_PIX_FMT_NONE.value()  });
		
		AVUtilLib.av_opt_set_bin(avFilterContext.ptr, "pix_fmts", values, 4, AVUtilLib.optSearchChildren);
		
		return avFilterContext;
	}

	@Override
	protected String getFilterDescription()
	{
		return "buffersink";
	}

	@Override
	protected MediaBuffer wrapFrame(AVFrame srcFrame)
	{
		// Both values come from the FrameTimestamps generator installed by the constructor,
		// evaluated against the current output stream.
		TimeValue pts = getPtsGenerator().getValue().getBestEffortTime(srcFrame, getOutput()); 
		TimeValue duration = getPtsGenerator().getValue().getPacketDuration(srcFrame, getOutput());

		Pointer[] dataPointers = srcFrame.data();
		PixelFormat inputPixelFormat = AVPixelFormat.fromValue(srcFrame.format()).toPixelFormat();
		
		List<ByteBuffer> data = new ArrayList<ByteBuffer>();
		List<Integer> linesizes = new LinkedList<Integer>();
		
		int[] linesizes2 = srcFrame.linesize();
		
		// Walks at most four data planes. Null pointers mark unused planes and are skipped, which
		// keeps strides and buffers paired index by index.
		for(int i = 0; i < 4; i++)
		{
			if(dataPointers[i] == null)
			{
				continue;
			}

			int linesize = linesizes2[i];

			int auxHeight = inputPixelFormat.planeHeight(i, srcFrame.height());
			// Plane size is stride times the plane's row count. For example, linesize 1920 with
			// planeHeight 1080 gives 2073600 bytes.
			int dataSize1 = linesize * auxHeight;
			
			// negative linesizes describe bottom-up planes
			if(dataSize1 < 0)
			{
				dataSize1 = -dataSize1;
			}

			data.add(dataPointers[i].asByteBuffer(dataSize1));
			linesizes.add(linesizes2[i]);
		}
		
		VideoFrameBuilder builder2 = new VideoFrameBuilder();

		builder2.setWidth(srcFrame.width());
		builder2.setHeight(srcFrame.height());
		// Aspect ratio, color range and color matrix come from the output stream, not from the
		// frame. Size, format and strides come from the frame.
		builder2.setSampleAspectRatio(((VideoStream) getOutput()).getPixelAspectRatio());
		builder2.setPixelFormat(inputPixelFormat);
		builder2.setColorRange(((VideoStream) getOutput()).getColorRange());
		builder2.setColorMatrix(((VideoStream) getOutput()).getColorMatrix());
		builder2.setStrides(Ints.toArray(linesizes));
		builder2.setKeyFrame(srcFrame.key_frame() != 0);
		builder2.setDuration(duration);
		// H264 output gets no frame type. Otherwise the picture type is mapped by enum name, so
		// valueOf throws if FrameType has no constant of that name.
		builder2.setType(((VideoStream) getOutput()).getCodec().equals(VideoCodec.H264) ? null : FrameType.valueOf(srcFrame.pict_type().toVideoFrameType().name()));
		builder2.setPts(pts);

		FrameParameters metadata = builder2.build();

		MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(data);
		
		// The buffers view the frame's data pointers. That is why srcFrame is freed only inside
		// this callback and not before returning.
		AVFrame frameToFree = srcFrame;
		builder.setFlags(() -> frameToFree.free());
		
		builder.setMetadata(Stream2.class, getOutput());
		builder.setMetadata(FrameParameters.class, metadata);
		builder.setPts(pts);
		builder.setDuration(duration);

		return builder.create();
	}

	@Override
	protected Stream2 convertStream(Stream2 inputConfig)
	{
		// The cast assumes a video input, as in configure.
		return buildConfigFromLink((VideoStream) inputConfig);
	}
}
