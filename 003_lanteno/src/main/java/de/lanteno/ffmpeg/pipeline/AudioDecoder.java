/*
 * Decodes compressed audio with FFmpeg into PCM media buffers. createContext configures a native
 * codec context from the source track, which must be a Picture, and attaches codec-specific
 * extradata. buildAudioInfo describes the decoded output as a PCM track using the context's sample
 * format, layout and frame size. decodeFrame turns each native frame into one buffer per plane,
 * stamped by a running sample clock held in timestamps. That clock is stateful across frames and
 * is replaced on reset.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.NativeBuffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.ffmpeg.pipeline.timestamp.TimestampCalculator;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.metadata2.DataBuffer;
import de.lanteno.media.av.metadata2.DataChunk;
import de.lanteno.media.av.metadata2.SizedBuffer;
import de.lanteno.media.av.time.RationalTime;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioDecoder extends AbstractDecoder {
	/**
	 * The running sample clock is shared by every decodeFrame call; reset swaps in a fresh one, so
	 * the clock restarts from the next frame's own timestamp.
	 */
	private TimestampCalculator timestamps = createTimestamps();

	@Override
	AVCodecContext createContext(AVCodec codec) {
		AVCodecContext avctx = AVCodecContext.alloc(codec);
		
		avctx.workaround_bugs(1); // FF_BUG_AUTODETECT
	    avctx.error_concealment(3); // FF_EC_GUESS_MVS | FF_EC_DEBLOCK
		
		// Stream parameters come from the track. pkt_timebase tells FFmpeg the unit of packet
		// timestamps, so in a 1/44100 track a packet timestamp of 44100 means one second.
		avctx.ch_layout().fromAudioChannelLayout(((Picture) getTrack()).getChannelLayout());
		avctx.sample_rate(((Picture) getTrack()).getSampleRate());
		avctx.bits_per_coded_sample(((Picture) getTrack()).getSampleSize());
		avctx.pkt_timebase().den(((Picture) getTrack()).getTimebase().getDenominator());
		avctx.pkt_timebase().num(((Picture) getTrack()).getTimebase().getNumerator());
	    
        FourCC type = ((Picture) getTrack()).getFourCC();
		// Only one extradata source is used, chosen by FourCC first and then by codec. The size
		// given is the buffer's limit, so a DataChunk holding 2 bytes gives an extradata_size of
		// 2.
		if (FourCC.fromString("mp4a").equals(type)) {
            DataChunk extradata = ((Picture) getTrack()).getExtension(DataChunk.class);
            if (extradata != null) {
                avctx.extradata(NativeBuffers.copyToNative(extradata.getData()));
                avctx.extradata_size(extradata.getData().limit());
            }
        } else if (((Picture) getTrack()).getAudioCodec().equals(Codec2.DATA_BUFFER_CONFIG)) {
            DataBuffer extradata = ((Picture) getTrack()).getExtension(DataBuffer.class);
            if (extradata != null) {
                avctx.extradata(NativeBuffers.copyToNative(extradata.getData()));
                avctx.extradata_size(extradata.getData().limit());
            }
        } else if (((Picture) getTrack()).getAudioCodec().equals(Codec2.WMA_V1) ||
        			((Picture) getTrack()).getAudioCodec().equals(Codec2.WMA_V2) ||
        			((Picture) getTrack()).getAudioCodec().equals(Codec2.WMA_PRO)) {
            // WMA tracks must carry a SizedBuffer; a missing one throws before any context is
            // returned.
            SizedBuffer extradata = ((Picture) getTrack()).getExtension(SizedBuffer.class);
            if (extradata == null) {
            	throw new IllegalArgumentException("wma2 config data missing");
            }
            // The SizedBuffer fields are read back in the roles AudioEncoder.createSizedBuffer
            // packs them: limit is the bit rate, capacity the block alignment and offset the
            // extradata length.
            avctx.bit_rate(extradata.getLimit());
            avctx.block_align(extradata.getCapacity());
            avctx.extradata(NativeBuffers.copyToNative(extradata.getData()));
            avctx.extradata_size(extradata.getOffset());
        } else {
        	// Any other codec uses a generic DataProvider if one is present, and otherwise gets no
        	// extradata at all.
        	DataProvider dataProvider = ((Picture) getTrack()).getExtension(DataProvider.class);
        	if (dataProvider != null) {
        		logger.warn("using unknown audio extradata");
        		avctx.extradata(NativeBuffers.copyToNative(dataProvider.getData()));
                avctx.extradata_size(dataProvider.getData().limit());
        	}
        }
        
		return avctx;
	}

	Picture buildAudioInfo(AVCodecContext context) {
		// The sample format reported by the codec context wins; the track's format is only a
		// fallback when the context gives none.
		SampleFormat sampleFormat = getCodecContext().sample_fmt().toSampleFormat();
		if (sampleFormat==null) {
			sampleFormat = ((Picture) getTrack()).getSampleFormat();
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Processing audio with channel layout {}", getCodecContext().ch_layout().toAudioChannelLayout());
		}
		
		MediaFormat channelLayout = getCodecContext().ch_layout().toAudioChannelLayout();
        
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.copyFromStream(getTrack());
        AudioCodec streamDataFormat;
        // The output is named as raw PCM by sample width, so packed and planar variants share a
        // codec. For example, FLOAT and FLOAT_P, both 32-bit, become PCM_32. Any format not listed
        // throws.
        switch (sampleFormat) {
        	case SIGNED_16_BIT:
        	case SIGNED_16_BIT_P:
        		streamDataFormat = StreamCodec.PCM_16;
        		break;
        	case FLOAT:
        	case SIGNED_32_BIT:
        	case FLOAT_P:
			case SIGNED_32_BIT_P:
        		streamDataFormat = StreamCodec.PCM_32;
        		break;
        	case UNSIGNED_8_BIT:
			case UNSIGNED_8_BIT_P:
        		streamDataFormat = StreamCodec.PCM_8;
        		break;
        	default:
        		throw new IllegalStateException("Unsupported sample format " + sampleFormat);
        }
        builder.setCodec(streamDataFormat);
        builder.setSampleFormat(sampleFormat);
        builder.setChannelLayout(channelLayout);
        builder.setFramesPerPacket(getCodecContext().frame_size());
        // Every extension type on the builder is removed, so no extradata from the compressed
        // track carries over to the decoded description.
        builder.getExtensionTypes().forEach(builder::removeExtensionType);
        return builder.buildAudioStream();
	}

	@Override
	MediaBuffer decodeFrame(AVFrame frame) {
		long numBytes = AudioFrames.bytesForFrames(frame.nb_samples(), (Picture) getDecodedTrack());
		
        // Planar audio yields one buffer per channel and interleaved audio a single buffer.
        // numBytes, derived from nb_samples and the decoded track, is the length passed for each
        // buffer.
        List<ByteBuffer> planes = FrameConverter.toByteBuffers(
        		frame,
        		((Picture) getDecodedTrack()).getSampleFormat().isPlanar() ? frame.ch_layout().nb_channels() : 1,
        		numBytes);
        
        MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(planes);
        
        // Timestamps come from the running sample clock, not from each frame's own pts.
        builder.setPts(timestamps.calculatePts(frame, getDecodedTrack()));
        builder.setDuration(timestamps.calculateDuration(frame, getDecodedTrack()));
        builder.setMediaType(MediaType.AUDIO);
        builder.setMetadata(Track.class, getDecodedTrack());
        
        long samples = frame.nb_samples();
        AudioFrameBuilder frameInfo = new AudioFrameBuilder();
        // sample size in bytes
        long sampleSize = ((Picture) getDecodedTrack()).getSampleFormat().getBitsPerSample() / 8;
        // interleaved data holds all channels in one sample
        if (!((Picture) getDecodedTrack()).getSampleFormat().isPlanar()) {
        	// For interleaved stereo SIGNED_16_BIT this gives 16 / 8 * 2 = 4 bytes per sample.
        	// Planar data keeps 2, the size within one channel's buffer.
        	sampleSize = sampleSize * ((Picture) getDecodedTrack()).getChannelLayout().getChannelCount();
        }
        frameInfo.setSampleSizes(new long[] { sampleSize });
        frameInfo.setNumSamples(samples);
        
        builder.setMetadata(TimeBase2.class, frameInfo.build());
        
        // set release action
        builder.setReleaseAction(frame::free);
        
        MediaBuffer frameData = builder.build();
        return frameData;
	}

	private static TimestampCalculator createTimestamps() {
		return new TimestampCalculator() {
			private RationalTime lastTimestamp = null;
			
			@Override
			public RationalTime calculatePts(AVFrame frame, Track stream) {
				// lastTimestamp is null only on the first frame seen by this calculator. Later
				// frames ignore their own timestamps and just continue the clock.
				if (lastTimestamp==null) {
					// With no best-effort timestamp the clock starts at the stream start time.
					// Otherwise it starts at that timestamp in the stream timebase.
					if (frame.best_effort_timestamp()==AVUtilLib.noPtsValue) {
						lastTimestamp = stream.getStartTime();
					} else {
						lastTimestamp = RationalTime.of(frame.best_effort_timestamp(), stream.getTimebase());
					}
				}
				// Each pts is the clock value before this frame, after which the clock advances by
				// nb_samples / sample_rate. At 44100 Hz with a 1/44100 timebase and 1024-sample
				// frames starting at 0, the pts run 0, 1024, 2048.
				RationalTime pts = lastTimestamp.convertTo(stream.getTimebase());
				lastTimestamp = lastTimestamp.plus(sampleDuration(frame, stream));
				// The clock would not advance for a frame with no samples, so such a frame fails
				// here with an IllegalStateException.
				Preconditions.checkState(lastTimestamp.isAfter(pts), "pts should be strictly monoton, actual=%s, next=", pts, lastTimestamp);
				return pts;
			}
			
			@Override
			public RationalTime calculateDuration(AVFrame frame, Track stream) {
				// Duration is nb_samples ticks at the sample rate, expressed in the track
				// timebase. For example, 1024 samples at 48000 Hz in a 1/48000 timebase give 1024,
				// and the duration must be positive.
				RationalTime duration = sampleDuration(frame, stream).convertTo(stream.getTimebase());
				Preconditions.checkState(duration.isAfter(RationalTime.ZERO));
				return duration;
			}
			
			private RationalTime sampleDuration(AVFrame frame, Track stream) {
				return RationalTime.ofTicks(frame.nb_samples(), ((Picture)stream).getSampleRate());
			}
		};
	}

	@Override
	public void reset() {
		super.reset();
		// A new calculator drops lastTimestamp, so after a reset the next frame's best-effort
		// timestamp or the stream start time seeds the clock again.
		timestamps = createTimestamps();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public MediaBuffer process2(MediaBuffer input) {
		return super.process2(input);
	}

	@Override
	Track createStreamMetadata(AVCodecContext context) {
		return buildAudioInfo(context);
	}

	@Override
	public FrameFilter.Decision configure(Track stream) {
		return super.configure(stream);
	}
}
