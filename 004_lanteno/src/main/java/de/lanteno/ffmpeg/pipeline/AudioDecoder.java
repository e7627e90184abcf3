/*
 * Configures an FFmpeg audio decoder context from the input stream description, then builds the
 * output audio stream description from what the opened decoder reports, and wraps each decoded
 * native frame as a MediaBuffer. createCodecContext copies the basic audio parameters and picks
 * codec-specific extra data. getStreamInfo delegates to createAudioStreamInfo. wrapFrame copies a
 * frame's samples and attaches a timestamp, a duration and a buffer layout. The only state the
 * class owns is the timestamp tracker, and reset replaces it so timing starts again from the next
 * decoded frame.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.codec.data.ExtraDataSource;
import de.lanteno.ffmpeg.jni.NativeBuffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.pipeline.timing.FrameTimestamps;
import de.lanteno.media.av.AudioEncoding;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.BufferSizes;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.info.AudioStreamInfo;
import de.lanteno.media.av.info.BufferLayout;
import de.lanteno.media.av.info.StreamInfo;
import de.lanteno.media.av.info.codecdata.FlacExtraData;
import de.lanteno.media.av.info.codecdata.Mp4aExtraData;
import de.lanteno.media.av.info.codecdata.WmaConfig;
import de.lanteno.media.av.info.impl.AudioStreamInfoBuilder;
import de.lanteno.media.av.info.impl.BufferLayoutBuilder;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioDecoder extends BaseDecoder {

	/**
	 * Per-decoder timing state; because it runs a running total across frames, it is recreated on
	 * reset instead of being shared or kept across streams.
	 */
	private FrameTimestamps timestamps = createTimestampTracker();

	
	@Override
	AVCodecContext createCodecContext(AVCodec codec) {
		AVCodecContext ctx = AVCodecContext.alloc(codec);

		ctx.workaround_bugs(1);
		ctx.error_concealment(3);
		ctx.refcounted_frames(1);
		// Channel count and channel mask both come from the input description's channel layout, so
		// a null layout there fails here before the decoder is opened.
		ctx.channels(((AudioStreamInfo)getInputStreamInfo()).getChannelLayout().getChannelCount());
		ctx.channel_layout(ChannelLayout.toNativeMask(((AudioStreamInfo)getInputStreamInfo()).getChannelLayout()));
		ctx.sample_rate(((AudioStreamInfo)getInputStreamInfo()).getSampleRate());
		ctx.bits_per_coded_sample(((AudioStreamInfo)getInputStreamInfo()).getBitsPerCodedSample());

		// The packet timebase is copied as numerator and denominator so the decoder reads packet
		// timestamps in the input stream's own timebase.
		ctx.pkt_timebase().den(((AudioStreamInfo)getInputStreamInfo()).getTimeBase().getDen());
		ctx.pkt_timebase().num(((AudioStreamInfo)getInputStreamInfo()).getTimeBase().getNum());

		FourCC fourCC = ((AudioStreamInfo)getInputStreamInfo()).getFourCC();

		// mp4a is matched by FourCC and checked first, so an mp4a stream never reaches the
		// codec-id branches below; missing mp4a extra data leaves the context without any.
		if (FourCC.of("mp4a").equals(fourCC)) {
			Mp4aExtraData mp4a = ((AudioStreamInfo)getInputStreamInfo()).getExtraData(Mp4aExtraData.class);
			if (mp4a != null) {
				ctx.extradata(NativeBuffers.toNative(mp4a.getData()));
				ctx.extradata_size(mp4a.getData().limit());
			}
		} else if (((AudioStreamInfo)getInputStreamInfo()).getCodecId().equals(CodecIds.FLAC)) {
			FlacExtraData flac = ((AudioStreamInfo)getInputStreamInfo()).getExtraData(FlacExtraData.class);
			if (flac != null) {
				ctx.extradata(NativeBuffers.toNative(flac.getData()));
				ctx.extradata_size(flac.getData().limit());
			}
		} else if (((AudioStreamInfo)getInputStreamInfo()).getCodecId().equals(CodecIds.WMA_V1) ||
				((AudioStreamInfo)getInputStreamInfo()).getCodecId().equals(CodecIds.WMA_PRO) ||
				((AudioStreamInfo)getInputStreamInfo()).getCodecId().equals(CodecIds.WMA_V2)) {
			WmaConfig wma = ((AudioStreamInfo)getInputStreamInfo()).getExtraData(WmaConfig.class);
			// The WMA variants get bit rate and block align as well as extra data from the config,
			// and a missing config throws instead of opening a decoder without them.
			if (wma == null) {
				throw new IllegalArgumentException("wma2 config data missing");
			}
			ctx.bit_rate(wma.getBitRate());
			ctx.block_align(wma.getBlockAlign());

			ctx.extradata(NativeBuffers.toNative(wma.getExtraData()));
			ctx.extradata_size(wma.getExtraDataSize());
		} else {
			// Any other codec takes generic extra data if the input description carries some, with
			// a warning; without it no extra data is set.
			ExtraDataSource extraDataSource = ((AudioStreamInfo)getInputStreamInfo()).getExtraData(ExtraDataSource.class);

			if (extraDataSource != null) {
				logger.warn("using unknown audio extradata");
				ctx.extradata(NativeBuffers.toNative(extraDataSource.getData()));
				ctx.extradata_size(extraDataSource.getData().limit());
			}
		}


		return ctx;
	}


	/**
	 * Reads its values from the decoder context returned by getCodecContext, starts from a copy of
	 * the input description, and overrides encoding, sample format, channel layout and frame size.
	 */
	AudioStreamInfo createAudioStreamInfo(AVCodecContext result) {

		SampleFormat sampleFormat = getCodecContext().sample_fmt().toSampleFormat();

		// A native sample format with no mapping falls back to the format the input stream
		// declared.
		if (sampleFormat == null) {
			sampleFormat = ((AudioStreamInfo)getInputStreamInfo()).getSampleFormat();
		}

		if(logger.isTraceEnabled()) {
			logger.trace("Processing audio with channel layout {}", Long.toBinaryString(getCodecContext().channel_layout()));
		}
		ChannelLayout channelLayout = ChannelLayout.fromNativeMask(getCodecContext().channel_layout());

		// Fallback order for the layout is the native mask, then the input description's layout,
		// then a default layout for the decoder's channel count.
		if (null == channelLayout) {
			int numChannels = getCodecContext().channels();
			logger.debug("No channel layout specified. Falling back on num channels {}", numChannels);
			if (((AudioStreamInfo)getInputStreamInfo()).getChannelLayout() != null) {
				channelLayout = ((AudioStreamInfo)getInputStreamInfo()).getChannelLayout();
			} else {
				channelLayout = ChannelLayouts.forChannelCount(numChannels);
			}
		}

		AudioStreamInfoBuilder builder = new AudioStreamInfoBuilder();
		builder.from(getInputStreamInfo());
		AudioEncoding encoding;

		// Planar and interleaved variants map to the same encoding; float and signed 32-bit both
		// map to PCM_32BIT because both use 32 bits per sample. Any other format throws, so no
		// output description is built for it.
		switch (sampleFormat) {
			case SIGNED_16_BIT:
			case SIGNED_16_BIT_P:
				encoding = AudioEncoding.PCM_16BIT;
				break;
			case UNSIGNED_8_BIT:
			case UNSIGNED_8_BIT_P:
				encoding = AudioEncoding.PCM_8BIT;
				break;
			case FLOAT:
			case FLOAT_P:
			case SIGNED_32_BIT:
			case SIGNED_32_BIT_P:
				encoding = AudioEncoding.PCM_32BIT;
				break;
			default:
				throw new IllegalStateException("Unsupported sample format " + sampleFormat);
		}

		builder.encoding(encoding);
		builder.sampleFormat(sampleFormat);

		builder.channelLayout(channelLayout);
		builder.frameSize(getCodecContext().frame_size());

		builder.getAttributes().forEach(builder::addAttribute);

		return builder.build();
	}

	@Override
	MediaBuffer wrapFrame(AVFrame srcFrame) {
		long bufSize = BufferSizes.forSamples(srcFrame.nb_samples(), (AudioStreamInfo)getOutputStreamInfo());
		List<ByteBuffer> data = FrameConverter.toByteBuffers(srcFrame, ((AudioStreamInfo)getOutputStreamInfo()).getSampleFormat().isPlanar() ? srcFrame.channels() : 1, bufSize);

		MediaBufferBuilder frameBuilder = new MediaBufferBuilder().withBuffers(data);

		// nextTimestamp advances the tracker and must be called exactly once per frame, in decode
		// order; frameTimestamp does not advance it and only gives this frame's duration.
		frameBuilder.timestamp(timestamps.nextTimestamp(srcFrame, getOutputStreamInfo()));
		frameBuilder.duration(timestamps.frameTimestamp(srcFrame, getOutputStreamInfo()));
		frameBuilder.mediaType(MediaType.AUDIO);
		frameBuilder.attribute(StreamInfo.class, getOutputStreamInfo());

		long nbSamples = srcFrame.nb_samples();

		BufferLayoutBuilder dur = new BufferLayoutBuilder();

		// The stride is the byte size of one sample step. For 1024 interleaved stereo 16-bit
		// samples: 16 / 8 = 2 bytes, times 2 channels = 4, so stride 4 and sample count 1024. For
		// planar formats the stride stays per channel.
		long bytesPerSample = ((AudioStreamInfo)getOutputStreamInfo()).getSampleFormat().getBitsPerSample() / 8;
		if (!((AudioStreamInfo)getOutputStreamInfo()).getSampleFormat().isPlanar()) {
			bytesPerSample *= ((AudioStreamInfo) getOutputStreamInfo()).getChannelLayout().getChannelCount();
		}

		dur.strides(new long[] { bytesPerSample });
		dur.sampleCount(nbSamples);

		frameBuilder.attribute(BufferLayout.class, dur.build());

		// The native frame is not freed here; it is freed only when the returned buffer is
		// released.
		frameBuilder.onRelease(srcFrame::free);

		return frameBuilder.build();
	}


	private static FrameTimestamps createTimestampTracker() {
		return new TimestampTracker();
	}


	@Override
	public void reset() {
		super.reset();

		// A fresh tracker seeds itself again from the next frame's best-effort timestamp or the
		// stream start time.
		timestamps = createTimestampTracker();
	}


	@Override
	public void dispose() {
		super.dispose();
	}


	@Override
	public MediaBuffer process(MediaBuffer frame) {
		return super.process(frame);
	}

	@Override
	StreamInfo getStreamInfo(AVCodecContext codecCtx) {
		return createAudioStreamInfo(codecCtx);
	}

	@Override
	public DecodeResult createEncoder(StreamInfo encStream) {
		return super.createEncoder(encStream);
	}
}
