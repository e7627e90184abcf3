/*
 * Wraps an FFmpeg video encoder as a pipeline stage. configure looks up the encoder named by the
 * EncoderConfig and fills an AVCodecContext from the input stream and the config. It then opens
 * the encoder and derives the outputConfig stream, including codec extradata. process converts
 * each MediaBuffer to an AVFrame and encodes it, then wraps any produced packet with timing and
 * either raw-frame or packet metadata tied to outputConfig. codecContext and outputConfig are set
 * by configure and read by process and logCodecSettings, so configure must come first. reset
 * flushes the context, and dispose frees it.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVFieldOrder;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.FFProfile;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPictureType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.H264ConfigData;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class FFVideoEncoder extends EncoderConfigFilter
{
	/**
	 * Native encoder context. It is allocated and opened in configure, and flushed or freed by
	 * reset and dispose.
	 */
	private AVCodecContext codecContext;
	/**
	 * Output stream description built at the end of configure. It is attached to every buffer that
	 * process returns and supplies its time base.
	 */
	protected VideoStream outputConfig;
	
	public Attribute2<Integer> getThreadCount()
	{
		return threadCount;
	}
	
	/**
	 * Passed unchanged to the context's thread_count. FFmpeg treats the default 0 as automatic
	 * thread selection.
	 */
	private Attribute2<Integer> threadCount = AttributeFactory.create("threadCount", 0, false, Integer.class, this);

	private Logger logger = LoggerFactory.getLogger(FFVideoEncoder.class);
	
	@Override
	public StageResult configure(Stream2 stream)
	{
		VideoStream inputConfig = (VideoStream) stream;
		
		EncoderConfig config = getEncoderConfig().getValue();
		if(config == null)
		{
			// A stage without an EncoderConfig cannot be configured, so it fails fast before any
			// native allocation.
			throw new NullPointerException("Stream not configured: " + stream);
		}
		
		logger.debug("Configuring FFVideoEncoder for {} with config {}", stream, config);
		
		// The codec must be an FfmpegCodec2; any other Codec type throws ClassCastException here.
		FfmpegCodec2 codec = (FfmpegCodec2) config.getCodec().getValue();

		String encoderName = codec.getFfmpegCodec().getName();
		AVCodec encoder = AVCodec.find_encoder_by_name(encoderName);

		if(encoder == null)
		{
			throw new NullPointerException("Encoder not found with name: " + encoderName);
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("Encoder found with name '{}'", encoderName);
			logger.debug("CODEC_CAP_FRAME_THREADS: {}", (encoder.capabilities() & AVCodecLib.AV_CODEC_CAP_FRAME_THREADS) == (AVCodecLib.AV_CODEC_CAP_FRAME_THREADS));
			logger.debug("CODEC_CAP_SLICE_THREADS: {}", (encoder.capabilities() & AVCodecLib.AV_CODEC_CAP_SLICE_THREADS) == (AVCodecLib.AV_CODEC_CAP_SLICE_THREADS));
			logger.debug("CODEC_CAP_AUTO_THREADS: {}", (encoder.capabilities() & AVCodecLib.AV_CODEC_CAP_OTHER_THREADS) == (AVCodecLib.AV_CODEC_CAP_OTHER_THREADS));
		}
		
		codecContext = AVCodecContext.alloc(encoder);
		
		AVCodecContext c = codecContext;
		
		c.width(inputConfig.getWidth());
		c.height(inputConfig.getHeight());
		
		// The config's time base takes precedence, and the input stream's time base is the
		// fallback.
		TimeBase tb = config.getTimebase().getValue() != null ? config.getTimebase().getValue() : inputConfig.getTimeBase();
		AVRational rational = AVRational.createFromRational(tb.toIntRational());
		
		FrameRate cInfo = inputConfig.getFrameRate();
		
		TimeBase frameTb = cInfo != null ? cInfo.getTimeBase() : null;
		
		// Without a rate from getFrameRate, this is 1. checkedCast throws instead of silently
		// truncating a result outside int range.
		int tick = frameTb != null ? Ints.checkedCast(tb.convert(1, frameTb)) : 1;

		try
		{
			c.time_base(rational);
			c.ticks_per_frame(tick);
		}
		finally
		{
			// The temporary native rational is released whether or not the setter throws. The same
			// pattern is used for sar below.
			STDLib.freeStruct(rational);
		}
		
		AVRational sar = AVRational.createFromRational(inputConfig.getPixelAspectRatio());
		
		try
		{
			c.sample_aspect_ratio(sar);
		}
		finally
		{
			STDLib.freeStruct(sar);
		}
		
		PixelFormat scanType = inputConfig.getPixelFormat();
		
		// An unlisted format only logs a warning. FFmpeg itself decides at open time whether it
		// accepts the format.
		if(!codec.getPixelFormats().contains(scanType))
		{
			logger.warn("Configuring video encoder {} with pixel format {}, which is not supported according to metadata", encoderName, scanType);
		}

		AVPixelFormat avScanType = null;
		
		// With JPEG (full) color range, the planar 4:4:4, 4:2:0 and 4:2:2 formats map to FFmpeg's
		// YUVJ variants. Every other format, or any other range, goes through fromPixelFormat.
		// process later throws if the encoder reports a YUVJ-style format while the stream range
		// is not JPEG.
		if(inputConfig.getColorRange() == ColorRange2.JPEG)
		{
			switch(scanType)
			{
				case YUV444P:
					avScanType = AVPixelFormat.AV_PIX_FMT_YUVJ444P;
					break;
				case YUV420P:
					avScanType = AVPixelFormat.AV_PIX_FMT_YUVJ420P;
					break;
				case YUV422P:
					avScanType = AVPixelFormat.AV_PIX_FMT_YUVJ422P;
					break;
				default:
					break;
			}
		}
		
		if(avScanType == null)
		{
			avScanType = AVPixelFormat.fromPixelFormat(scanType);
		}
		
		c.pix_fmt(avScanType);
		
		NamedBase profile = config.getProfile().getValue();
		
		// The profile is applied only when FFmpeg has a profile for it. Otherwise the codec's
		// default profile stays.
		FFProfile ffProfile = FFProfile.fromProfile(profile);
		if(ffProfile != null)
		{
			c.profile(ffProfile.value());
		}
		
		// The FourCC from the config becomes the codec tag. After open, the tag is read back for
		// the output stream.
		c.codec_tag(config.getFourCC().getValue());
		
		c.color_primaries(AVColorPrimaries.fromColorPrimaries(inputConfig.getColorPrimaries()));
		c.color_range(AVColorRange.fromColorRange(inputConfig.getColorRange()));
		c.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(inputConfig.getColorTransfer()));
		c.colorspace(AVColorSpace.fromColorMatrix(inputConfig.getColorMatrix()));

		// Experimental compliance lets FFmpeg open encoders that are flagged experimental.
		c.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);
		
		c.thread_count(threadCount.getValue());

		int flags = c.flags();
		// With the global header flag, FFmpeg places codec headers in extradata, which is read
		// after open below.
		flags |= AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER;
		c.flags(flags);
		
		ScanType input = inputConfig.getScanType();
		
		// The interlaced DCT/ME flags are set only when the descriptor reports interlace support
		// (the flag CodecRegistry sets for MPEG-2, MPEG-4, V210, ProRes, DNxHD and FFV1).
		// Otherwise the stream is encoded progressive, with a warning.
		if(input != ScanType.PROGRESSIVE)
		{
			// The interlaced DCT and motion-estimation flags depend solely on isIntraOnly. A
			// non-intra-only codec gets only the warning.
			if(codec.isIntraOnly())
			{
				flags = c.flags();
				flags |= AVCodecContext.AV_CODEC_FLAG_INTERLACED_DCT | AVCodecContext.AV_CODEC_FLAG_INTERLACED_ME;
				c.flags(flags);
			}
			else
			{
				logger.warn("Encoding interlaced stream as progressive. This is likely to cause quality/compatibility issues");
			}
		}
		
		PPointer<AVDictionary> options = PPointer.allocate(1, AVDictionary.class);
		
		// Every entry of the option map is copied into a native dictionary that open consumes.
		AVDictionary.setFromMap(options, config.getOptions().getValue());
		
		try
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("opening avcodec with options {}", AVDictionary.avDictToMap(options.getPointer()));
			}

			codecContext.open(encoder, options);
			
			if(logger.isDebugEnabled())
			{
				Map<String, String> dict = AVDictionary.avDictToMap(options.getPointer());

				// Entries still in the dictionary after open were not consumed by the codec. This
				// check runs only when debug logging is enabled.
				if(!dict.isEmpty())
				{
					logger.warn("options not used by avCodec: {}", dict);
				}
				
				logCodecSettings();
			}
		}
		finally
		{
			// The dictionary contents and the pointer cell holding it are both released, even when
			// open throws.
			AVDictionary.safeFree(options);
			STDLib.release(options);
		}
		
		DataProvider codecConfigProvider = null;
		H264ConfigData h264Config = null;
		
		if(c.extradata() != null)
		{
			int size = c.extradata_size();

			// Extradata is copied into a Java array, so the providers stay valid after the codec
			// context is freed. Each provider call wraps a fresh ByteBuffer with position 0.
			byte[] out = c.extradata().getBytes2(new byte[size]);

			// H264 configuration is published as H264ConfigData, and every other codec's as
			// DataProvider. The unused key is removed below, so metadata copied from the input
			// cannot carry stale configuration.
			if(codec.getCodec() == VideoCodec.H264)
			{
				h264Config = () -> ByteBuffer.wrap(out);
			}
			else
			{
				codecConfigProvider = () -> ByteBuffer.wrap(out);
			}
		}

		FourCC fourCC = c.codec_tag();

		Codec2 vCodec = config.getCodec().getValue().getCodec();
		
		VideoStreamBuilder outputConfigBuilder = new VideoStreamBuilder();
		
		outputConfigBuilder.fromVideoStream(inputConfig);

		outputConfigBuilder.setCodec(vCodec);
		
		// Raw video tagged b64a is described as ARGB64BE.
		if(Codec2.RAW_VIDEO.equals(vCodec) && fourCC.equals(FourCC.fromString("b64a")))
		{
			outputConfigBuilder.setPixelFormat(PixelFormat.ARGB64BE);
		}
		
		// V210 output is reported as raw video whose pixel format is V210.
		if(Codec2.V210.equals(vCodec))
		{
			outputConfigBuilder.setCodec(Codec2.RAW_VIDEO);
			outputConfigBuilder.setPixelFormat(PixelFormat.V210);
		}
		
		outputConfigBuilder.setIndex(0);
		
		outputConfigBuilder.setFourCC(fourCC);		
		
		// Bit rate, size, tag and time base are read back from the opened context instead of being
		// copied from the inputs.
		outputConfigBuilder.setBitRate((long) c.bit_rate());	
		
		outputConfigBuilder.setWidth(c.width());
		outputConfigBuilder.setHeight(c.height());
		
		// The output starts with no timestamp list, and its index is fixed at 0.
		outputConfigBuilder.setTimestamps(new long[0]);
		
		if(codecConfigProvider != null)
		{
			outputConfigBuilder.addExtensionType(DataProvider.class, codecConfigProvider);
		}
		else
		{
			outputConfigBuilder.removeExtensionType(DataProvider.class);
		}
		
		if(h264Config != null)
		{
			outputConfigBuilder.addExtensionType(H264ConfigData.class, h264Config);
		}
		else
		{
			outputConfigBuilder.removeExtensionType(H264ConfigData.class);
		}
		
		outputConfigBuilder.setTimeBase(TimeBase.of(c.time_base().toRational()));
		
		outputConfig = outputConfigBuilder.buildVideoStream();
		
		// Delivery is DELAY, which matches an encoder that may return no packet for a given input
		// frame.
		return StageResult.of(outputConfig, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}

	/**
	 * Dumps the opened context's settings. It is called only from configure when debug logging is
	 * enabled.
	 */
	private void logCodecSettings()
	{
		logger.debug("timebase: {}", codecContext.time_base().toRational());
		logger.debug("thread_count: {}", codecContext.thread_count());
		logger.debug("pix_fmt: {}", codecContext.pix_fmt());
		logger.debug("width/height: {}/{}", codecContext.width(), codecContext.height());
		logger.debug("coded width/height :{}/{}", codecContext.coded_width(), codecContext.coded_height());
		logger.debug("sample_aspect_ratio: {}", codecContext.sample_aspect_ratio().toRational());
		logger.debug("field_order: {}", codecContext.field_order());
		logger.debug("bit_rate: {}", codecContext.bit_rate());
		logger.debug("qmin/max: {}/{}", codecContext.qmin(), codecContext.qmax());
		logger.debug("max_qdiff: {}", codecContext.max_qdiff());
		logger.debug("qblur: {}", codecContext.qblur());
		logger.debug("rc_buffer_size: {}", codecContext.rc_buffer_size());
		logger.debug("rc_min/max_rate: {}/{}", codecContext.rc_min_rate(), codecContext.rc_max_rate());
		logger.debug("rc_initial_buffer_occupancy: {}", codecContext.rc_initial_buffer_occupancy());
		logger.debug("has_b_frames: {}", codecContext.has_b_frames());
		logger.debug("max_b_frames: {}", codecContext.max_b_frames());
		logger.debug("gop_size: {}", codecContext.gop_size());
		logger.debug("keyint_min: {}", codecContext.keyint_min());
		logger.debug("flags: {}", codecContext.flags());
		logger.debug("flags2: {}", codecContext.flags2());
		logger.debug("intra_dc_precision: {}", codecContext.intra_dc_precision());
		logger.debug("workaround_bugs: {}", codecContext.workaround_bugs());
	}

	@Override
	public void reset()
	{
		// A no-op before configure has run. Otherwise buffered encoder state is dropped.
		if(codecContext != null)
		{
			codecContext.flush_buffers();	
		}
	}
	
	@Override
	public void dispose()
	{
		if(codecContext != null)
		{
			codecContext.free();	
		}
	}

	@Override
	public MediaBuffer process(MediaBuffer inBuf)
	{
		// The stopwatch covers the whole call, including the early null return. The finally block
		// logs it under the performance marker.
		Stopwatch stopwatch = Stopwatch.createStarted();

		try
		{
			AVPacket packet = AVPacket.allocAndInit();
	
			// When toAVFrame returns null, the null frame is still passed on to encode_video2 as
			// is.
			AVFrame frame = FrameConverter.toAVFrame(inBuf);
			
			if(frame != null)
			{
				// The pts is rescaled into the codec time base. For example, 2 s becomes 180000
				// ticks at 1/90000. An invalid pts leaves the frame's pts as the converter set it.
				TimeBase tb = TimeBase.of(codecContext.time_base().toRational());
				if(inBuf.getPts().isValid())
					frame.pts(inBuf.getPts().convertTo(tb).ticks);
				
				// Clearing the key-frame flag and setting picture type NONE lets the encoder
				// choose frame types itself instead of inheriting them from the input frame.
				frame.key_frame(0);
				frame.pict_type(AVPictureType.AV_PICTURE_TYPE_NONE);
				
				// Field order is set on the context per frame. MJPEG takes the TT/BB orders and
				// every other encoder takes TB/BT, chosen by top_field_first.
				if(frame.interlaced_frame() == 1)
				{
					if(codecContext.codec().get().id() == AVCodecID.AV_CODEC_ID_MJPEG)
					{
						codecContext.field_order(frame.top_field_first() == 1 ? AVFieldOrder.AV_FIELD_TT : AVFieldOrder.AV_FIELD_BB);
					}
					else
					{
						codecContext.field_order(frame.top_field_first() == 1 ? AVFieldOrder.AV_FIELD_TB : AVFieldOrder.AV_FIELD_BT);
					}
				}
				else
				{
					codecContext.field_order(AVFieldOrder.AV_FIELD_PROGRESSIVE);
				}
			}
	
			// A false result means no packet is ready yet. The packet and frame are then freed
			// below, and process returns null.
			if(codecContext.encode_video2(packet, frame))
			{
				// The buffer views the packet's native data. For that reason the release callback,
				// not this method, frees the packet and frame.
				ByteBuffer buffer = packet.data().asByteBuffer(packet.size());
	
				MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder().setBuffers(buffer);
				mediaBufferBuilder.setMetadata(Stream2.class, outputConfig);
				
				AVPacket packetToFree = packet;
				AVFrame frameToFree = frame;
				
				mediaBufferBuilder.setFlags(() -> {
					packetToFree.free();
					if(frameToFree != null)
					{
						frameToFree.free();
					}
				});
				
				TimeValue pts = null;
				TimeValue duration = null;
				
				// A packet without a pts leaves pts null. Raw output then passes that null to
				// setPts, and packet output omits pts.
				if(packet.pts() != AVUtilLib.noPtsValue)
				{
					pts = TimeValue.of(packet.pts(), outputConfig.getTimeBase());
				}
				
				// Duration is taken from the first available source: one frame from getFrameRate's
				// rate when the stream has a fixed frame rate (isFixedFrameRate), then a positive packet
				// duration, then the input's FrameParameters pts.
				if(outputConfig.isFixedFrameRate() && outputConfig.getFrameRate() != null)
				{
					// one frame at the stream's frame rate, expressed in the stream's time base
					duration = TimeValue.of(1, outputConfig.getFrameRate().getTimeBase());
					
					// For example, if getFrameRate's time base is 1/25 and the stream time base is
					// 1/90000, the duration becomes 3600 ticks.
					duration = duration.convertTo(outputConfig.getTimeBase());
				}
				else
				{
					// Zero or negative packet durations count as missing. If the input also has no
					// FrameParameters, duration stays null and is never set.
					long ptsDuration = packet.duration() > 0 ? packet.duration() : 0; 
					
					if(ptsDuration != 0)
					{
						duration = TimeValue.of(packet.duration(), outputConfig.getTimeBase());
					}
					else
					{
						if(inBuf != null && inBuf.findMetadata(FrameParameters.class) != null)
						{
							duration = inBuf.getMetadata(FrameParameters.class).getDuration().convertTo(outputConfig.getTimeBase());	
						}	
					}
				}
				
				VideoCodec codec = outputConfig.getCodec();
				
				// Raw video output is described as a decoded frame, while every other codec gets
				// packet metadata.
				if(Codec2.RAW_VIDEO.equals(codec))
				{
					VideoFrameBuilder videoFrameBuilder = new VideoFrameBuilder();
					
					// Every raw frame is marked as a key frame.
					videoFrameBuilder.setKeyFrame(true);
					
					videoFrameBuilder.setPts(pts);
					
					if(duration != null)
					{
						videoFrameBuilder.setDuration(duration);	
					}
					
					videoFrameBuilder.setColorMatrix(codecContext.colorspace().toColorMatrix());
					videoFrameBuilder.setColorRange(outputConfig.getColorRange());
					videoFrameBuilder.setWidth(outputConfig.getWidth());
					videoFrameBuilder.setHeight(outputConfig.getHeight());
					
					PixelFormat pixelFormat = outputConfig.getPixelFormat();
					
					videoFrameBuilder.setPixelFormat(pixelFormat);
					
					if(!pixelFormat.isPlanar())
					{
						// A packed format gets one stride, equal to packet bytes divided by rows.
						// For example, 8294400 bytes at height 1080 give 7680.
						videoFrameBuilder.setStrides(new int[] { packet.size() / outputConfig.getHeight() });
					}
					
					mediaBufferBuilder.setMetadata(FrameParameters.class, videoFrameBuilder.build());
				}
				else
				{
					PacketBuilder packetBuilder = new PacketBuilder();
					
					if(packet.dts() != AVUtilLib.noPtsValue)
					{
						packetBuilder.setDts(TimeValue.of(packet.dts(), outputConfig.getTimeBase()));
					}
		
					if(pts != null)
					{
						packetBuilder.setPts(pts);
					}
					
					if(duration != null)
					{
						packetBuilder.setDuration(duration);
					}
					
					// The key flag is read from the packet's AV_PKT_FLAG_KEY bit.
					packetBuilder.setKeyFrame((packet.flags() & AVPacket.AV_PKT_FLAG_KEY) != 0);
					
					mediaBufferBuilder.setMetadata(Sample.class, packetBuilder.build());					
				}
				
				AVPixelFormat out_pix_fmt = codecContext.pix_fmt();
				// Rejects an encoder that reports a deprecated full-range format while the stream
				// metadata does not declare JPEG range. It keeps the two descriptions consistent.
				if(out_pix_fmt.isDeprecatedFullRange() && outputConfig.getColorRange() != ColorRange2.JPEG)
				{
					throw new IllegalArgumentException("Output stream metadata and pixel format returned by encoder mismatch, stream color range: " + outputConfig.getColorRange() + " pixel format: " + out_pix_fmt);
				}
				
				return mediaBufferBuilder.create();
			}
	
			packet.free();
			
			if(frame != null)
			{
				frame.free();
			}
		}
		finally
		{
			logger.debug(MarkerFactory.getMarker("performance"), "encoding buffer took {}", stopwatch);
		}
		
		// Reached only when encode_video2 produced no packet, after the packet and frame were
		// freed.
		return null;
	}
}
