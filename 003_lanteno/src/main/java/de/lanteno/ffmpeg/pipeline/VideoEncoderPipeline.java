/*
 * Wraps an FFmpeg video encoder behind the AbstractEncoder hooks. createCodecContext fills a codec
 * context from the input track and the encoder config: size, time base, frame rate, aspect, pixel
 * format with a full-range variant, color tags, GOP and interlace flags. createOutputTrack derives
 * the encoded track from that context, including extradata, codec tag and bit rate. createFrame
 * turns each input MediaBuffer into an AVFrame with pts in the context's time base and sets the
 * context's field order from it. toFrame wraps each encoded packet as a MediaBuffer, with a Frame
 * record for raw video and a packet record otherwise.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.FfmpegCodec2;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVFieldOrder;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.AVProfile;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPictureType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoEncoderPipeline extends AbstractEncoder<VideoTrack> {

	private Logger logger = LoggerFactory.getLogger(VideoEncoderPipeline.class);

	//------------------------------------------------------------------------------------------------------------------

	private Attribute2<Integer> threadCount = Attributes2.create("threadCount", 0, false, Integer.class, this);

	//------------------------------------------------------------------------------------------------------------------

	public Attribute2<Integer> getThreadCount() {
		return threadCount;
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override @Nonnull
	AVCodecContext createCodecContext(@Nonnull AVCodec codec) {

		// Each capability is reported as true only if all bits of that flag are set in
		// codec.capabilities().
		if (logger.isDebugEnabled()) {
			logger.debug("Encoder found with name '{}'", codec.name());
			logger.debug("CODEC_CAP_FRAME_THREADS: {}",
					(codec.capabilities() & AVCodecLib.AV_CODEC_CAP_FRAME_THREADS) == AVCodecLib.AV_CODEC_CAP_FRAME_THREADS);
			logger.debug("CODEC_CAP_SLICE_THREADS: {}",
					(codec.capabilities() & AVCodecLib.AV_CODEC_CAP_SLICE_THREADS) == AVCodecLib.AV_CODEC_CAP_SLICE_THREADS);
			logger.debug("CODEC_CAP_AUTO_THREADS: {}",
					(codec.capabilities() & AVCodecLib.AV_CODEC_CAP_OTHER_THREADS) == AVCodecLib.AV_CODEC_CAP_OTHER_THREADS);
		}

		var track = getInputTrack();
		var config = getEncoderConfig().getValue();
		// The configured codec must be an FfmpegCodec2, or this cast throws.
		var ffmpegCodec = (FfmpegCodec2)config.getCodec().getValue();

		var context = AVCodecContext.alloc(codec);

		context.width(track.getWidth());
		context.height(track.getHeight());

		// A time base set in the config wins; otherwise the track's getTimeBase() value is used.
		var timeBase = config.getTimebase().getValue() != null
			? config.getTimebase().getValue()
			: track.getTimeBase();

		// The native AVRational structs are freed in finally blocks, so they are released even
		// when a setter throws.
		var timeBaseRational = AVRational.createFromRational(timeBase.toIntRational());
		var hrd = track.getFrameRate();

		// A null frame rate leaves the context's framerate untouched.
		var framerateRational = hrd != null
				? AVRational.createFromRational(hrd)
				: null;
		try {
			context.time_base(timeBaseRational);
			if (framerateRational != null) {
				context.framerate(framerateRational);
			}
		}
		finally {
			STDLib.freeStruct(timeBaseRational);
			if (framerateRational != null) {
				STDLib.freeStruct(framerateRational);
			}
		}

		var sampleAspectRational = AVRational.createFromRational(track.getPixelAspectRatio());
		try {
			context.sample_aspect_ratio(sampleAspectRational);
		} finally {
			STDLib.freeStruct(sampleAspectRational);
		}

		PixelFormat pixelFormat = track.getPixelFormat();
		// An unsupported format only produces a warning; configuration carries on with it.
		if (!ffmpegCodec.getPixelFormats().contains(pixelFormat)) {
			logger.warn("Configuring video encoder {} with pixel format {}, which is not supported according to metadata", codec.name(), pixelFormat);
		}

		// full range (JPEG) YUV is expressed through the yuvj pixel formats
		var fixJpeg = track.getColorRange() == ColorRange.JPEG;
		AVPixelFormat p = null;
		if (fixJpeg) {
			// Only YUV420P, YUV422P and YUV444P have a yuvj counterpart; e.g. a JPEG-range YUV422P
			// track becomes AV_PIX_FMT_YUVJ422P, while any other format falls through to the plain
			// mapping below.
			switch (pixelFormat) {
				case YUV420P: p = AVPixelFormat.AV_PIX_FMT_YUVJ420P; break;
				case YUV422P: p = AVPixelFormat.AV_PIX_FMT_YUVJ422P; break;
				case YUV444P: p = AVPixelFormat.AV_PIX_FMT_YUVJ444P; break;
			}
		}
		if (p == null)
			p = AVPixelFormat.fromPixelFormat(pixelFormat);

		context.pix_fmt(p);

		Named2 profile = config.getProfile().getValue();
		// A profile is written to the context only when it is a ProResProfile; other profile types
		// are ignored.
		if (profile instanceof ProResProfile) {
			AVProfile profile2 = AVProfile.fromProfile(profile);
			context.profile(profile2.value());
		}

		context.codec_tag(config.getFourCC().getValue());

		context.color_primaries(AVColorPrimaries.fromColorPrimaries(track.getColorPrimaries()));
		var colorRange = track.getColorRange();
		// The range enum is converted by name into ColorRange2; a null range passes null on.
		context.color_range(AVColorRange.fromColorRange(colorRange != null ? ColorRange2.valueOf(colorRange.name()) : null));
		context.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(track.getColorTransfer()));
		context.colorspace(AVColorSpace.fromColorMatrix(track.getColorSpaceInfo()));

		// Experimental compliance lets FFmpeg open encoders that are marked experimental.
		context.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);
		context.thread_count(threadCount.getValue());

		if (config.getGopSize().getValue() != null) {
			context.gop_size(config.getGopSize().getValue());
		}

		if (config.getKeyIntMin().getValue() != null) {
			context.keyint_min(config.getKeyIntMin().getValue());
		}

		// The global header flag makes the encoder put its codec setup into extradata, which
		// buildVideoTrack attaches to the output track.
		context.flags(context.flags() | AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER);

		// Interlaced coding flags are set only for intra-only codecs; any other codec encodes
		// interlaced input as progressive after logging a warning.
		if (track.getScanType() != ScanType.PROGRESSIVE) {
			if (ffmpegCodec.isIntraOnly()) {
				context.flags(context.flags()
					| AVCodecContext.AV_CODEC_FLAG_INTERLACED_DCT
					| AVCodecContext.AV_CODEC_FLAG_INTERLACED_ME
				);
			}
			else {
				logger.warn("Encoding interlaced stream as progressive. This is likely to cause quality/compatibility issues");
			}
		}

		return context;
	}

	@Nonnull
	VideoTrack buildVideoTrack(@Nonnull AVCodecContext context) {

		var track = getInputTrack();
		var config = getEncoderConfig().getValue();
		var ffmpegCodec = (FfmpegCodec2)config.getCodec().getValue();

		DataProvider dataProvider = null;
		DataBlock dataBlock = null;

		// The extradata is read into an array of extradata_size bytes; each supplier call wraps
		// that array in a new ByteBuffer, so readers do not share a position.
		if (context.extradata() != null) {
			int size = context.extradata_size();
			var data = new byte[size];
			byte[] bytes = context.extradata().getBytes2(data);

			// ProRes carries the extradata as a data block, other codecs as a data provider
			if (ffmpegCodec.getCodec() == VideoCodec.PRORES) {
				dataBlock = () -> ByteBuffer.wrap(bytes);
			}
			else {
				dataProvider = () -> ByteBuffer.wrap(bytes);
			}
		}

		FourCC codecTag = context.codec_tag();

		Codec2 codec2 = config.getCodec().getValue().getCodec();

		var builder = new VideoStreamBuilder();
		// Starts from the input track so properties not overwritten below carry over.
		builder.copyFromVideoStream(track);

		builder.setCodec(codec2);

		// Raw video tagged b64a is described as ARGB64BE.
		if (Codec2.RAW_VIDEO.equals(codec2) && codecTag.equals(FourCC.fromString("b64a"))) {
			builder.setPixelFormat(PixelFormat.ARGB64BE);
		}

		// V210 is reported as raw video with a V210 pixel format rather than as its own codec.
		if (Codec2.V210.equals(codec2)) {
			builder.setCodec(Codec2.RAW_VIDEO);
			builder.setPixelFormat(PixelFormat.V210);
		}

		builder.setIndex(0);
		builder.setFourCC(codecTag);
		builder.setBitRate(context.bit_rate());
		builder.setFixedFrameRate(true);
		builder.setWidth(context.width());
		builder.setHeight(context.height());

		builder.setPackedLongs(new long[0]);

		// Extension entries copied from the input track are removed when the encoder produced
		// none, so only the encoder's own extradata stays on the track.
		if (dataProvider != null) {
			builder.putExtensionType(DataProvider.class, dataProvider);
		}
		else {
			builder.removeExtensionType(DataProvider.class);
		}

		if (dataBlock != null) {
			builder.putExtensionType(DataBlock.class, dataBlock);
		}
		else {
			builder.removeExtensionType(DataBlock.class);
		}

		// computePts and computeDuration read packet timestamps in this track's time base, so it
		// must match the context's.
		builder.setTimeBase(TimeBase.of(context.time_base().toRational()));

		return builder.buildVideoStream();
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	AVFrame createFrame(@Nonnull AVCodecContext context, MediaBuffer input) {

		var frame = FrameConverter.toAVFrame(input);

		// A null result from FrameConverter is passed back as null and no frame is encoded.
		if (frame == null) {
			return null;
		}

		var timebase = TimeBase.of(context.time_base().toRational());

		if (input.getPts().isFinite()) {
			// e.g. an input pts of 2 s with context time base 1/25 gives 50 ticks; a non-finite
			// pts leaves whatever FrameConverter set.
			frame.pts(input.getPts().convertTo(timebase).ticks);
		}

		// Clearing the key-frame flag and setting pict_type to NONE leaves the choice of frame
		// types to the encoder.
		frame.key_frame(0);
		frame.pict_type(AVPictureType.AV_PICTURE_TYPE_NONE);

		if (frame.interlaced_frame() == 1) {

			// MJPEG gets TT or BB while other codecs get TB or BT; the field order is written to
			// the context for each frame, so the last frame's value is what the context holds.
			if (context.codec().get().id() == AVCodecID.AV_CODEC_ID_MJPEG) {
				context.field_order(frame.top_field_first() == 1 ? AVFieldOrder.AV_FIELD_TT : AVFieldOrder.AV_FIELD_BB);
			}
			else {
				context.field_order(frame.top_field_first() == 1 ? AVFieldOrder.AV_FIELD_TB : AVFieldOrder.AV_FIELD_BT);
			}
		}
		else {
			context.field_order(AVFieldOrder.AV_FIELD_PROGRESSIVE);
		}

		return frame;
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override @Nonnull
	MediaBuffer toFrame(@Nonnull AVCodecContext context, @Nonnull AVPacket packet, MediaBuffer inputFrame) {

		// Timestamps and codec checks below use the output track built from the context, not the
		// input track.
		var track = getOutputTrack();
		var builder = new MediaBufferBuilder();

		builder.setBuffers(packet.data().asByteBuffer(packet.size()));
		builder.setMetadata(Track.class, track);
		// The release callback frees the native packet.
		builder.setFlags(() -> packet.free());

		var pts = computePts(track, packet);
		var duration = computeDuration(track, packet, inputFrame);

		var videoCodec = track.getCodecId();

		// Raw video packets carry a decoded-frame description; compressed packets carry dts, pts,
		// duration and key flag instead.
		if (Codec2.RAW_VIDEO.equals(videoCodec)) {
			Frame videoFrame = buildFrameRecord(track, pts, duration, packet.size());
			builder.setMetadata(Frame.class, videoFrame);
		}
		else {
			Source packetInfo = buildPacketRecord(track, packet, pts, duration);
			builder.setMetadata(Source.class, packetInfo);
		}

		return builder.create();
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	void onOpened(AVCodecContext context) {

		// Only logs; each value is read back from the context at this call, so the log shows what
		// the context holds rather than what was requested.
		logger.debug("timebase: {}", context.time_base().toRational());
		logger.debug("thread_count: {}", context.thread_count());
		logger.debug("pix_fmt: {}", context.pix_fmt());
		logger.debug("width/height: {}/{}", context.width(), context.height());
		logger.debug("coded width/height :{}/{}", context.coded_width(), context.coded_height());
		logger.debug("sample_aspect_ratio: {}", context.sample_aspect_ratio().toRational());
		logger.debug("field_order: {}", context.field_order());
		logger.debug("bit_rate: {}", context.bit_rate());
		logger.debug("qmin/max: {}/{}", context.qmin(), context.qmax());
		logger.debug("max_qdiff: {}", context.max_qdiff());
		logger.debug("qblur: {}", context.qblur());
		logger.debug("rc_buffer_size: {}", context.rc_buffer_size());
		logger.debug("rc_min/max_rate: {}/{}", context.rc_min_rate(), context.rc_max_rate());
		logger.debug("rc_initial_buffer_occupancy: {}", context.rc_initial_buffer_occupancy());
		logger.debug("has_b_frames: {}", context.has_b_frames());
		logger.debug("max_b_frames: {}", context.max_b_frames());
		logger.debug("gop_size: {}", context.gop_size());
		logger.debug("keyint_min: {}", context.keyint_min());
		logger.debug("flags: {}", context.flags());
		logger.debug("flags2: {}", context.flags2());
		logger.debug("intra_dc_precision: {}", context.intra_dc_precision());
		logger.debug("workaround_bugs: {}", context.workaround_bugs());
	}

	//------------------------------------------------------------------------------------------------------------------

	private RationalTime computePts(VideoTrack track, AVPacket packet) {

		RationalTime pts = null;
		long v = packet.pts();

		// FFmpeg's no-pts marker yields a null pts.
		if (v != AVUtilLib.noPtsValue) {
			pts = RationalTime.of(v, track.getTimeBase());
		}

		return pts;
	}

	private RationalTime computeDuration(VideoTrack track, AVPacket packet, MediaBuffer inputFrame) {
		RationalTime duration = null;

		// Duration is chosen in order: one frame period for a fixed frame rate, then a positive
		// packet duration, then the input frame's own duration converted, else null; e.g. one tick
		// of 1/25 at a track time base of 1/12800 is 512 ticks.
		if (track.isFixedFrameRate() && track.getFrameRate() != null) {
			duration = RationalTime.of(1L, TimeBase.of(track.getFrameRate().getTimeBase())).convertTo(track.getTimeBase());
		}
		else if (packet.duration() > 0) {
			duration = RationalTime.of(packet.duration(), track.getTimeBase());
		}
		else if (inputFrame != null && inputFrame.getExtension(Frame.class) != null) {
			duration = inputFrame.getMetadata(Frame.class).getDuration().convertTo(track.getTimeBase());
		}

		return duration;
	}

	//------------------------------------------------------------------------------------------------------------------

	private Source buildPacketRecord(VideoTrack track, AVPacket packet, RationalTime pts, RationalTime duration) {

		var builder = new PacketBuilder();
		long dtsVal = packet.dts();

		// A dts equal to the no-pts marker leaves the dts unset.
		if (dtsVal != AVUtilLib.noPtsValue) {
			builder.setDts(RationalTime.of(dtsVal, track.getTimeBase()));
		}

		if (pts != null) {
			builder.setPts(pts);
		}

		if (duration != null) {
			builder.setDuration(duration);
		}

		// Key frame means the AV_PKT_FLAG_KEY bit is set in the packet flags.
		builder.setKeyFrame((packet.flags() & AVPacket.AV_PKT_FLAG_KEY) != 0);

		return builder.build();
	}

	private Frame buildFrameRecord(VideoTrack track, RationalTime pts, RationalTime duration, int size) {

		var builder = new VideoFrameBuilder();

		// Every raw video frame is marked as a key frame.
		builder.setKeyFrame(true);

		builder.setPts(pts);

		if (duration != null) {
			builder.setDuration(duration);
		}

		builder.setColorSpace(track.getColorSpaceInfo());
		builder.setColorRange(track.getColorRange());
		builder.setWidth(track.getWidth());
		builder.setHeight(track.getHeight());

		PixelFormat pixelFormat = track.getPixelFormat();
		builder.setPixelFormat(pixelFormat);

		// The single stride is the packet size over the height with integer division, e.g. an
		// 8294400-byte packet at height 1080 gives 7680 bytes per row; planar formats get no
		// strides.
		if (!pixelFormat.isPlanar()) { // packed formats have a single plane
			builder.setStrides(new int[]{
				size / track.getHeight()
			});
		}

		return builder.build();
	}

	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void dispose() {
		// These overrides only delegate to the superclass without changing anything.
		super.dispose();
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public de.lanteno.media.av.MediaBuffer process2(de.lanteno.media.av.MediaBuffer frame) {
		return super.process2(frame);
	}

	@Override
	public FrameFilter.Decision configure(Track track) {
		return super.configure(track);
	}

	@Nonnull @Override
	VideoTrack createOutputTrack(@Nonnull AVCodecContext context) {
		// The output track is built from the codec context by buildVideoTrack, so its time base,
		// size and bit rate are whatever the context holds when this is called.
		return buildVideoTrack(context);
	}
}
