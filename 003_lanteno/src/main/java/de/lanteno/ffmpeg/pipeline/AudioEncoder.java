/*
 * Encodes PCM media buffers into compressed audio packets with FFmpeg. createEncoderContext
 * configures the native context from the source track; openEncoderFrameSize uses the same setup to
 * probe the frame size the encoder picks. buildAudioInfo describes the encoded output track,
 * carrying the encoder's extradata either as a SizedBuffer for WMA V1/V2 or as a DataProvider.
 * createFrame wraps each packet in a buffer with pts/dts and sample counts. On the first packet
 * only, that frame info also carries the encoder delay as a trim duration.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.metadata2.SizedBuffer;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoder extends AbstractEncoder {
	private Logger log = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Stays true until the first packet's frame info is built. getAndSet makes that first call the
	 * only one that reads the encoder delay.
	 */
	private AtomicBoolean delayPending = new AtomicBoolean(true);
	
	@Override
	@Nonnull
	AVCodecContext createContext(@Nonnull AVCodec codec) {
		// The context is built from the source track, which must be a Picture, by the same helper
		// that openEncoderFrameSize uses.
		return createEncoderContext((Picture) getTrack(), codec);
	}

	@Nonnull
	Picture buildAudioInfo(@Nonnull AVCodecContext context) {
		Picture sourceStream = (Picture) getTrack();
        EncoderConfig outputConfig = getOutputConfig().getConfig();
        
		AudioStreamBuilder builder = new AudioStreamBuilder();
		
		Codec2 codecName = outputConfig.getCodec().getLibrary().getCodec();
		// WMA V1 and V2 outputs carry their config as a SizedBuffer, the form AudioDecoder reads
		// for WMA; other codecs carry raw extradata as a DataProvider.
		if (codecName!=null && (codecName.equals(Codec2.WMA_V1) || codecName.equals(Codec2.WMA_V2))) {
			SizedBuffer sizedBuffer = createSizedBuffer(context);
			builder.putExtensionType(SizedBuffer.class, sizedBuffer);
		} else {
	        // Extradata is present when the encoder wrote global headers, which
	        // createEncoderContext requests. The bytes are copied into a Java array that the
	        // provider wraps on each call.
	        if (context.extradata()!=null) {
	        	int size = context.extradata_size();
	        	byte[] bytes = context.extradata().getBytes(new byte[size]);
	        	// don't capture context
	        	DataProvider capturingLambda = () -> ByteBuffer.wrap(bytes);
	        	builder.putExtensionType(DataProvider.class, capturingLambda);
	        } else {
	        	builder.removeExtensionType(DataProvider.class);
	        }
	  	}
		
		// The setters below run after the copy so that the encoder's codec, frame size, bit rate
		// and timebase replace the source track's values. The FourCC is cleared.
		builder.copyFromStream(sourceStream);
		builder.setCodec(codecName);
		builder.setFourCC((FourCC)null);
		// The frame size, bit rate and timebase are read back from the context, so they reflect
		// the values the encoder holds rather than the request.
		builder.setFramesPerPacket(context.frame_size());
		builder.setBitRate(context.bit_rate());
		builder.setTimeBase(TimeBase.of(context.time_base().toRational()));
		
		return builder.buildAudioStream();
	}

	@Override
	AVFrame toAVFrame(@Nonnull AVCodecContext context, MediaBuffer frame) {
		return FrameConverter.toAVFrame(frame);
	}

	@Override
	@Nonnull
	MediaBuffer createFrame(@Nonnull AVCodecContext context, @Nonnull AVPacket pkt, MediaBuffer frame) {
		Picture stream = (Picture) getSourceTrack();
		
		MediaBufferBuilder builder = new MediaBufferBuilder();
		
	    // The buffer wraps pkt.size bytes of the packet's native data, and the packet is freed
	    // through the buffer's release action.
	    builder.setBuffers(pkt.data().asByteBuffer(pkt.size()));
	    builder.setMetadata(Track.class, stream);
	    
	    builder.setPts(stream.getTimeBase());
	    
	    builder.setReleaseAction(pkt::free);
	    
	    // Packet pts and dts are expressed in the source track's timebase; a timestamp FFmpeg
	    // marks as absent is left unset.
	    Source packetInfo = createPacketTimes(stream, pkt);
	    builder.setPts(packetInfo.getPts());
	    builder.setMetadata(Source.class, packetInfo);
	    
	    TimeBase2 frameInfo = createFrameInfo(stream, context, pkt.size());
	    builder.setMetadata(TimeBase2.class, frameInfo);
		
		return builder.build();
	}

	@Override
	void log(AVCodecContext context) {
		log.debug("timebase: {}", context.time_base().toRational());
		log.debug("bit_rate: {}", context.bit_rate());
		log.debug("sample_rate: {}", context.sample_rate());
		log.debug("flags: {}", context.flags());
		log.debug("flags2: {}", context.flags2());
		log.debug("workaround_bugs: {}", context.workaround_bugs());
	}
	
	private static SizedBuffer createSizedBuffer(AVCodecContext context) {
		int size = context.extradata_size();
    	// The extradata bytes, block alignment and bit rate are copied into locals so the returned
    	// object keeps no reference to the native context. Offset, capacity and limit then hold
    	// the extradata length, block_align and bit_rate.
    	ByteBuffer dataBuffer = ByteBuffer.wrap(context.extradata().getBytes(new byte[size]));
    	// don't capture context
    	int capacity = context.block_align();
    	int limit = context.bit_rate();
    	SizedBuffer capturingLambda = new SizedBuffer() {
			@Override
			public int getOffset() {
				return size;
			}
			
			@Override
			public ByteBuffer getData() {
				// Each call wraps the same array in a new ByteBuffer, so every caller starts at
				// position 0 with the full length, whatever earlier callers did.
				return ByteBuffer.wrap(dataBuffer.array());
			}
			
			@Override
			public int getCapacity() {
				return capacity;
			}
			
			@Override
			public int getLimit() {
				return limit;
			}
		};
	    
		return capturingLambda;
	}

	private Source createPacketTimes(Picture stream, AVPacket pkt) {
		PacketBuilder builder = new PacketBuilder();
	    if (pkt.pts()!=AVUtilLib.noPtsValue) {
	    	builder.setPts(RationalTime.of(pkt.pts(), stream.getTimebase()));
	    }
	    if (pkt.dts()!=AVUtilLib.noPtsValue) {
	    	builder.setDts(RationalTime.of(pkt.dts(), stream.getTimebase()));
	    }
	    return builder.build();
	}

	private TimeBase2 createFrameInfo(Picture stream, AVCodecContext context, int packetsize) {
		AudioFrameBuilder builder = new AudioFrameBuilder();
		long sampleSize = packetsize;
		// Codecs with a fixed sample size count samples from bytes; any other codec treats the
		// whole packet as a single sample.
		if (stream.getAudioCodec().hasFixedSampleSize()) {
			// fixed sample size in bits
			sampleSize = stream.getAudioCodec().getSampleBits() / 8;
			// interleaved data holds all channels in one sample
			if (!stream.getSampleFormat().isPlanar()) {
				// For 16-bit interleaved stereo this gives 4 bytes per sample, so a 4096-byte
				// packet reports 1024 samples. A variable-size codec with a 300-byte packet
				// reports one 300-byte sample.
				sampleSize = sampleSize * stream.getChannelLayout().getChannelCount();
			}
		}
		
		builder.setSampleSizes(new long[] {sampleSize});
    	builder.setNumSamples(packetsize / sampleSize);
    	
    	// return trim duration on first frame
    	if (delayPending.getAndSet(false)) {
    		// context.delay is counted in samples. For example, a delay of 1024 at 48000 Hz
    		// becomes a trim duration of 1024/48000 s, attached to the first packet only.
    		int delay = context.delay();
			if (delay>0) {
				builder.setTrimDuration(RationalTime.ofTicks(delay, stream.getSampleRate()));
			}
    	}
		
		return builder.build();
	}

	private static AVCodecContext createEncoderContext(Picture stream, AVCodec codec) {
		Preconditions.checkNotNull(stream);
		Preconditions.checkNotNull(codec);
		
		AVSampleFormat sampleFmt = AVSampleFormat.fromSampleFormat(stream.getSampleFormat());

		AVCodecContext contextAVCodec = AVCodecContext.alloc(codec);
		contextAVCodec.codec_id(codec.id());
		contextAVCodec.sample_rate(stream.getSampleRate());
		// The requested frame size is the track's frames per packet; the encoder may set its own
		// value on open.
		contextAVCodec.frame_size(stream.getFramesPerPacket());
		contextAVCodec.ch_layout().fromAudioChannelLayout(stream.getChannelLayout());
		contextAVCodec.sample_fmt(sampleFmt);
		AVRational timeBase = AVRational.createFromRational(stream.getTimebase().getRational());
		try {
			// The native AVRational is released in finally, whether or not setting time_base
			// throws.
			contextAVCodec.time_base(timeBase);
		} finally {
			STDLib.release(timeBase);
		}
		
		// Experimental encoders are allowed. AV_CODEC_FLAG_GLOBAL_HEADER makes the encoder put its
		// headers in extradata, which buildAudioInfo then publishes.
		contextAVCodec.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);
		contextAVCodec.flags(contextAVCodec.flags()|AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER);
		
		return contextAVCodec;
	}
	
	/**
	 * Calculates the frame size of audio encoder
	 */
	public static int openEncoderFrameSize(Picture stream, String encoderName) {
		Preconditions.checkNotNull(stream);
		Preconditions.checkNotNull(encoderName);
		// The name is resolved to an FFmpeg encoder; an unknown name throws an
		// IllegalArgumentException.
		AVCodec codec = AVCodec.find_encoder_by_name(encoderName);
		if (codec==null) {
			throw new IllegalArgumentException("Unknown encoder " + encoderName);
		}
		AVCodecContext avctx = createEncoderContext(stream, codec);
		// A throwaway context, configured exactly like the real encoder, is opened with no
		// options. frame_size is read only after open so that it holds the encoder's own value,
		// and the context is freed before returning.
		avctx.open(codec, null);
		int frameSize = avctx.frame_size();
		avctx.free();
		return frameSize;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public MediaBuffer process2(MediaBuffer input) {
		return super.process2(input);
	}

	@Override
	public FrameFilter.Decision configure(Track stream) {
		return super.configure(stream);
	}

	@Override
	@Nonnull
	Track createStreamMetadata(@Nonnull AVCodecContext context) {
		return buildAudioInfo(context);
	}
}
