/*
 * Converts audio between sample formats, rates and channel layouts with an FFmpeg SwrContext.
 * configure runs once per instance and picks each output property, falling back to the input's.
 * When all three match the input, it marks the filter as pass-through and reports IGNORE.
 * Otherwise it builds an output track whose time base is 1/outRate and creates the context.
 * process then feeds each buffer's planes into the context, allocates native output planes sized
 * for the expected sample count, and wraps them in a MediaBuffer that frees them on disposal.
 * nextPts maps input timestamps through the context. flush re-initialises the context, and close
 * frees it.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swresample.SwrContext;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.audiomapping.AudioFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.info.builder.TimingInfoBuilder;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts sample format, sample rate and channel layout using {@link SwrContext}.
 *
 */
public class SwrResampler extends AudioFilter {

    /**
     * Created in configure, re-initialised by flush and freed by close.
     */
    private SwrContext swrContext;
    private Logger log = LoggerFactory.getLogger(getClass().getName());
    private AudioTrack outStream;
    private AudioTrack inStream;
    /**
     * Stays true unless configure finds the output format, rate and layout all equal to the
     * input's.
     */
    private boolean needsResample = true;
    private Integer outSampleRate;
    private SampleFormat outSampleFormat;


    @Override
    public void flush() {
        if(swrContext != null) {
            swrContext.init();
        }
        super.flush();
    }

    @Override
    public FilterResult configure(final MediaTrack source) {
        Preconditions.checkNotNull(source, "inStream is null");
        Preconditions.checkState(inStream == null, "Already configured for " + inStream);
        inStream = (AudioTrack) source;
        outSampleRate = getSampleRate().get();

        if(outSampleRate == null) {
            outSampleRate = inStream.getSampleRate();
        }

        outSampleFormat = getSampleFormat().get();
        if(outSampleFormat == null) {
            outSampleFormat = inStream.getSampleFormat();
        }

        ChannelLayout outChannelLayout = getChannelLayout().get();
        if(outChannelLayout == null) {
            outChannelLayout = inStream.getChannelLayout();
        }

        // The layouts are compared by reference, while the format uses equals and the rate uses
        // numeric comparison.
        if(inStream.getSampleFormat().equals(outSampleFormat)
                && inStream.getSampleRate() == outSampleRate
                && outChannelLayout == inStream.getChannelLayout()) {
            needsResample = false;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Initialising swrContext: ch: %s to %s, in: %s , out: %s", inStream.getChannelLayout(), outChannelLayout, inStream.getSampleFormat(), outSampleFormat));
            log.debug("out sample rate {}, resample needed {}", outSampleRate, needsResample);
        }

        // The output time base is 1/outRate, so pts ticks count output samples. The bit rate is
        // outRate times the sample width, e.g. 48000 × 16 = 768000. The codec follows from the
        // sample width; a format outside the listed cases leaves it null.
        if(needsResample) {
            AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();
            audioStreamBuilder.setTrack(inStream);
            audioStreamBuilder.setSampleRate(outSampleRate);
            TimeBase clock = TimeBase.of(1, outSampleRate);
            audioStreamBuilder.setTimeBase(clock);
            audioStreamBuilder.setBitRate(outSampleRate * outSampleFormat.getBitWidth());
            audioStreamBuilder.setStartTime(inStream.getStartTime().convert(clock));
            audioStreamBuilder.setSampleFormat(outSampleFormat);
            audioStreamBuilder.setChannelLayout(outChannelLayout);
            AudioCodec codec = null;
            switch (this.outSampleFormat) {
                case FLOAT:
                case FLOAT_P:
                case SIGNED_32_BIT:
                case SIGNED_32_BIT_P:
                    codec = AudioCodec.RAW_AUDIO_32;
                    break;
                case SIGNED_16_BIT:
                case SIGNED_16_BIT_P:
                    codec = AudioCodec.RAW_AUDIO_16;
                    break;
                case UNSIGNED_8_BIT:
                case UNSIGNED_8_BIT_P:
                    codec = AudioCodec.RAW_AUDIO_8;
                    break;
            }
            audioStreamBuilder.setCodec(codec);
            outStream = audioStreamBuilder.build();
        } else {
            outStream = inStream;
        }

        // The context is allocated even in pass-through mode, so close always has something to
        // free.
        initResampler(inStream);

        // A changed track is reported as APPLY with DELAY; an unchanged one as IGNORE.
        return outStream != inStream ? FilterResult.of(outStream, FilterAction.APPLY, ProtocolType.DELAY) : FilterResult.of(FilterAction.IGNORE);
    }

    /**
     * Output parameters come before input ones. The log offset is 0 and there is no log context. A
     * failed allocation surfaces as a NullPointerException from checkNotNull.
     */
    private void initResampler(final AudioTrack inStream) {
        // Allocate resample context
        this.swrContext = SwrContext.alloc_set_opts(outStream.getChannelLayout().getChannelMask(),
                AVSampleFormat.fromSampleFormat(outSampleFormat),
                outSampleRate,
                inStream.getChannelLayout().getChannelMask(),
                AVSampleFormat.fromSampleFormat(inStream.getSampleFormat()),
                inStream.getSampleRate(),
                0,
                null);

        Preconditions.checkNotNull(this.swrContext, "unable to allocate resample context");
        // Initialize the conversion context
        swrContext.init();
    }

    @Override
    public MediaBuffer process(final MediaBuffer input) {
        if(!needsResample) {
            if(input != null) {
                input.retain();
            }
            return input;
        }

        int inputSampleCount = 0;
        int inputChannelCount = inStream.getChannelLayout().getChannelCount();
        PPointer pInSamplesRef = null;
        if(input != null) {
            if (log.isDebugEnabled()) {
                log.debug("Processing {}", inStream);
                log.debug("Resampler input is {}", input);
            }
            // Samples per channel come from the byte total over all planes. For example, 4096
            // bytes of 2-channel 16-bit audio gives 4096 / 2 / 2 = 1024.
            inputSampleCount = totalBytes(input) / inputChannelCount / (inStream.getSampleFormat().getBitWidth() / 8);
            ByteBuffer[] buffers = input.getBuffers();
            // One pointer per input buffer, each aimed at that buffer's memory, forms the plane
            // array the context reads.
            pInSamplesRef = PPointer.allocate(buffers.length, Byte.class).collect();
            int i = 0;
            for (PPointer ppointer : pInSamplesRef.asIterable(buffers.length)) {
                ppointer.setPointer(Pointer.fromByteBuffer(buffers[i]));
                i += 1;
            }
        }

        // Output capacity is (input samples + context delay) × outRate / inRate, rounded up. For
        // example, 1024 samples with no delay from 44100 to 48000 gives 1114.56, so 1115.
        int outputSampleCount = DoubleMath.roundToInt(((double) inputSampleCount + swrContext.get_delay(outStream.getSampleRate())) * outStream.getSampleRate() / inStream.getSampleRate(), RoundingMode.UP);
        // Taken before convert, as the swr next-pts call expects.
        long pts = nextPts(input);

        int outChannelCount = outStream.getChannelLayout().getChannelCount();
        PPointer pOutSamplesRef;
        // Planar output needs one plane pointer per channel; packed output needs a single one.
        if(outStream.getSampleFormat().isPlanar()) {
            pOutSamplesRef = PPointer.allocate(outChannelCount, Byte.class).collect();
        } else {
            pOutSamplesRef = PPointer.allocate(Byte.class).collect();
        }

        // Allocates all planes in one native block with default alignment and fills in the plane
        // pointers.
        AVUtilLib.av_samples_alloc(pOutSamplesRef, null, outChannelCount, outputSampleCount, AVSampleFormat.fromSampleFormat(outStream.getSampleFormat()), 0);

        // convert the audio data into an output buffer
        int out_count = this.swrContext.convert(pOutSamplesRef, outputSampleCount, pInSamplesRef, inputSampleCount);
        // A negative count is an FFmpeg error. The planes are freed first, then checkError raises
        // it.
        if(out_count < 0) {
            AVUtilLib.av_freep(pOutSamplesRef);
            FFmpegException.checkError(out_count);
        }
        // Nothing was produced, for example while the context is still filling its delay, so the
        // planes are freed and no buffer is emitted.
        if(out_count == 0) {
            AVUtilLib.av_freep(pOutSamplesRef);
            return null;
        }

        TimingInfoBuilder timingInfoBuilder = new TimingInfoBuilder();
        timingInfoBuilder.setSampleCount(out_count);
        // Bytes per sample frame in one plane: the sample width alone when planar, times the
        // channel count when packed. For example, 16-bit stereo packed gives 2 × 2 = 4, so 1115
        // samples make 4460 bytes.
        long offsetsSum = outSampleFormat.getBitWidth() / 8;
        if(!outStream.getSampleFormat().isPlanar()) {
            offsetsSum *= outChannelCount;
        }
        timingInfoBuilder.setOffsets(new long[] {offsetsSum});
        MediaBufferBuilder builder = new MediaBufferBuilder();
        builder.setMetadata(MediaTrack.class, outStream);
        builder.setMetadata(TimingInfo.class, timingInfoBuilder.build());
        // The duration is out_count samples at the output rate. The pts is already in output-rate
        // ticks, which match the output track's 1/outRate time base.
        builder.setDuration(Timestamp2.ofTicksAt(out_count, outSampleRate).convert(outStream.getMetadata()));
        builder.setPts(Timestamp2.ofTicksIn(pts, outStream.getMetadata()));
        int bufLen = (int) (out_count * offsetsSum);
        int numOfPlanes = 1;
        if(outStream.getSampleFormat().isPlanar()) {
            numOfPlanes = outChannelCount;
        }
        ByteBuffer[] outputBuffers = new ByteBuffer[numOfPlanes];
        int i = 0;
        // Each plane is exposed as a ByteBuffer over the native memory. Freeing through the plane
        // array when the buffer is disposed releases the single block av_samples_alloc made.
        for (PPointer out : pOutSamplesRef.asIterable(numOfPlanes)) {
            outputBuffers[i++] = out.getPointer().asByteBuffer(bufLen);
        }
        builder.setBuffers(outputBuffers);
        builder.setDisposable(() -> AVUtilLib.av_freep(pOutSamplesRef));
        return builder.build();
    }

    /**
     * Maps the input pts into units of 1/(inRate × outRate). For example, at 44100 to 48000, pts
     * 441 at 1/44100 is 0.01 s, which gives 21168000. The context's next pts comes back in the
     * same units, so dividing by inRate (21168000 / 44100 = 480) yields output-rate ticks. A null
     * input or max-value pts passes Long.MIN_VALUE, FFmpeg's no-timestamp value.
     */
    private long nextPts(final MediaBuffer input) {
        long in_ts = Long.MIN_VALUE;
        // convert the input PTS to the resampler's time scale (input rate * output rate)
        long in_ts_factor = (long)  inStream.getSampleRate() * outStream.getSampleRate();
        if(input != null && !input.getPts().isMaxValue()) {
            in_ts = DoubleMath.roundToLong((double) in_ts_factor * input.getPts().ticks * inStream.getMetadata().getNum() / inStream.getMetadata().getDen(), RoundingMode.HALF_UP);
        }
        long next_pts = swrContext.next_pts(in_ts);
        long nextPts = DoubleMath.roundToLong((double) next_pts / (long) inStream.getSampleRate(), RoundingMode.HALF_UP);
        return nextPts;
    }

    /**
     * Sums each buffer's limit across all planes. The position is not taken into account.
     */
    private int totalBytes(MediaBuffer buffer) {
        int sum = 0;
        final ByteBuffer[] bufs = buffer.getBuffers();
        for (ByteBuffer bb: bufs) {
            sum += bb.limit();
        }
        return sum;
    }

    @Override
     public void close()  {
        if(swrContext != null) {
            swrContext.free();
        }
    }
}
