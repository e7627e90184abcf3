/*
 * Converts audio between sample formats, rates and channel layouts with a libswresample context.
 * configure is called once. It settles the target format, rate and layout, each falling back to
 * the input stream's value when its attribute is unset, and builds the output stream description.
 * It creates the context only when one of the three differs from the input. process then either
 * hands each input buffer through unchanged or converts it into a newly allocated output buffer
 * whose native memory is freed when that buffer is released. computePts feeds input timestamps to
 * the context so that output timestamps follow it, reset re-runs init on the context and dispose
 * frees it.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swresample.SwrContext;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioResampler extends AudioFormatFilter {

    /**
     * Native resampling context. It is null until configure finds that conversion is needed, and
     * null again after dispose.
     */
    private SwrContext swrContext;
    private AudioStream inStream;
    private AudioStream outStream;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Starts true. configure clears it when format, rate and layout all match the input, and
     * process then only passes buffers through.
     */
    private boolean resampleNeeded = true;
    private SampleFormat outFormat;
    /**
     * Target rate. It is also the denominator of the output time base, so output pts and durations
     * count output samples.
     */
    private Integer outSampleRate;

    @Override
    public synchronized void reset() {
        if (swrContext != null) {
            swrContext.init();
        }
        super.reset();
    }

    @Override
    public StageResult configure(Stream2 stream) {
        Preconditions.checkNotNull(stream, "inStream is null");
        // One instance serves a single input stream, so a second configure fails here with
        // IllegalStateException.
        Preconditions.checkState(inStream == null, "Already configured for " + inStream);

        inStream = (AudioStream) stream;
        outSampleRate = getTargetSampleRate().getValue();
        if (outSampleRate == null) {
            outSampleRate = inStream.getSampleRate();
        }
        outFormat = getSampleFormat().getValue();
        if (outFormat == null) {
            outFormat = inStream.getSampleFormat();
        }
        ChannelLayout outLayout = ChannelLayout.fromMask(MediaFormat.toId(getChannelLayout().getValue()));
        if (outLayout == null) {
            outLayout = inStream.getChannelLayout();
        }

        // Example: s16 stereo at 44100 Hz with no attributes set matches in all three checks, so
        // no context is created and IGNORE is returned.
        if (inStream.getSampleFormat().equals(outFormat) && (inStream.getSampleRate() == outSampleRate) && outLayout == inStream.getChannelLayout()) {
            resampleNeeded = false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                    "Initialising swrContext: ch: %s to %s, in: %s , out: %s",
                    inStream.getChannelLayout(), outLayout,
                    inStream.getSampleFormat(), outFormat));
            logger.debug("out sample rate {}, resample needed {}", outSampleRate, resampleNeeded);
        }

        if (resampleNeeded) {
            AudioStreamBuilder streamBuilder = new AudioStreamBuilder();
            streamBuilder.fromStream(inStream);
            streamBuilder.setSampleRate(outSampleRate);
            // With a 1/rate time base one tick equals one output sample, which is the unit
            // computePts produces.
            TimeBase timeBase = TimeBase.of(1, outSampleRate);
            streamBuilder.setTimeBase(timeBase);
            streamBuilder.setBitRate((long) (outSampleRate * outFormat.getBitWidth()));
            streamBuilder.setDuration(inStream.getStartTime().convertTo(timeBase));
            streamBuilder.setSampleFormat(outFormat);
            streamBuilder.setChannelLayout(outLayout);
            StreamCodec codec = null;
            // Planar and interleaved variants map to the same PCM width, and any format not listed
            // leaves codec null.
            switch(outFormat) {
                case FLOAT: codec = StreamCodec.PCM_32_BIT; break;
                case FLOAT_P: codec = StreamCodec.PCM_32_BIT; break;
                case SIGNED_32_BIT: codec = StreamCodec.PCM_32_BIT; break;
                case SIGNED_32_BIT_P: codec = StreamCodec.PCM_32_BIT; break;
                case SIGNED_16_BIT: codec = StreamCodec.PCM_16_BIT; break;
                case SIGNED_16_BIT_P: codec = StreamCodec.PCM_16_BIT; break;
                case UNSIGNED_8_BIT: codec = StreamCodec.PCM_8_BIT; break;
                case UNSIGNED_8_BIT_P: codec = StreamCodec.PCM_8_BIT; break;
            }
            streamBuilder.setCodec(codec);
            outStream = streamBuilder.buildAudioStream();
            // Needs outStream already built, since initSwrContext reads the output layout from it.
            initSwrContext(inStream);
        } else {
            outStream = inStream;
        }

        // outStream differs from inStream exactly when resampleNeeded stayed true.
        return outStream != inStream ?
                StageResult.of(outStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY) :
                StageResult.of(FrameFilter.Action.IGNORE);
    }

    /**
     * Allocates the context from the output format and rate and the source's format and rate. The
     * temporary native layouts are uninitialised and released in the finally block whether
     * allocation returns or throws. A null context fails checkNotNull with a NullPointerException.
     * Both channel counts are set before init runs.
     */
    private void initSwrContext(AudioStream source) {
        // The layouts go to swresample as native structs, freed again once the context holds them.
        Pointer<AVChannelLayout> outLayoutPtr = STDLib.allocate(AVChannelLayout.class);
        Pointer<AVChannelLayout> inLayoutPtr = STDLib.allocate(AVChannelLayout.class);
        try {
            AVChannelLayout outChLayout = outLayoutPtr.get();
            AVChannelLayout inChLayout = inLayoutPtr.get();
            outChLayout.fromAudioChannelLayout(toNativeLayout(outStream.getChannelLayout()));
            inChLayout.fromAudioChannelLayout(toNativeLayout(source.getChannelLayout()));
            swrContext = SwrContext.alloc_set_opts2(
                    outChLayout,
                    AVSampleFormat.fromSampleFormat(outFormat),
                    outSampleRate,
                    inChLayout,
                    AVSampleFormat.fromSampleFormat(source.getSampleFormat()), source.getSampleRate(), 0, null);
        } finally {
            de.lanteno.ffmpeg.jni.avutil.ChannelLayout.av_channel_layout_uninit(outLayoutPtr);
            de.lanteno.ffmpeg.jni.avutil.ChannelLayout.av_channel_layout_uninit(inLayoutPtr);
            STDLib.release(outLayoutPtr);
            STDLib.release(inLayoutPtr);
        }

        Preconditions.checkNotNull(swrContext, "unable to allocate resample context");

        int av_get_channel_layout_nb_channels = source.getChannelLayout().getChannelCount();
        AVUtilLib.av_opt_set_int(swrContext.ptr, "in_channel_count", av_get_channel_layout_nb_channels, 0);
        int av_get_channel_layout_nb_channels_1 = outStream.getChannelLayout().getChannelCount();
        AVUtilLib.av_opt_set_int(swrContext.ptr, "out_channel_count", av_get_channel_layout_nb_channels_1, 0);

        // ensure that swr_init() is called
        swrContext.init();
    }

    /**
     * A layout without a known mask is passed on by its channel count alone.
     */
    private static MediaFormat toNativeLayout(ChannelLayout layout) {
        MediaFormat format = MediaFormat.fromId(ChannelLayout.toMask(layout));
        return format != null ? format : ChannelLayoutSet.ofDiscrete(layout.getChannelCount());
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {

        // Passthrough returns the very buffer it received, so retain adds a reference for the
        // receiver alongside the caller's own.
        if (!resampleNeeded) {
            if (input != null) {
                input.retain();
            }
            return input;
        }


        // A null input leaves zero samples and a null input pointer, so convert is asked only for
        // samples still held in the context.
        int inSampleCount = 0;
        int inChannels = inStream.getChannelLayout().getChannelCount();
        PPointer inPtr = null, out = null;

        if (input != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing {}", inStream);
                logger.debug("Resampler input is {}", input);
            }
            // Samples per channel are total bytes over all planes, divided by channels and bytes
            // per sample. Example: stereo s16 in 4096 bytes, whether one interleaved buffer or two
            // planes of 2048, gives 4096 / 2 / 2 = 1024.
            inSampleCount = countBytes(input) / inChannels / (inStream.getSampleFormat().getBitWidth()/8);
            ByteBuffer[] bufs = input.getBuffers();
            // One native pointer per plane, each aimed at the memory of its ByteBuffer. The
            // pointer array is released in the finally block.
            inPtr = PPointer.allocate(bufs.length, Byte.class);
            for (int i = 0; i < bufs.length; i++) {
                ByteBuffer byteBuffer = bufs[i];
                inPtr.set(i, Pointer.fromByteBuffer(byteBuffer));
            }
        }
        // Upper bound for the output: input samples plus the context's reported delay, scaled by
        // the out/in rate ratio and rounded up. Example: 1024 samples, no delay and 44100 to 48000
        // Hz gives 1114.56, so 1115.
        int outSamplesCount = DoubleMath.roundToInt(((double) inSampleCount + swrContext.get_delay(outStream.getSampleRate())) * outStream.getSampleRate() / inStream.getSampleRate(), RoundingMode.UP);
        // Called before convert, so the timestamp comes from the context state before this
        // buffer's samples are consumed.
        long outPts = computePts(input);

        try {
            int av_get_channel_layout_nb_channels = outStream.getChannelLayout().getChannelCount();
            // Planar output needs one plane pointer per channel, while interleaved output uses a
            // single pointer.
            if (outStream.getSampleFormat().isPlanar()) {
                out = PPointer.allocate(av_get_channel_layout_nb_channels, Byte.class);
            } else {
                out = PPointer.allocate(Byte.class);
            }
            // av_samples_alloc places all planes in one block, so freeing the first pointer frees
            // every plane.
            AVUtilLib.av_samples_alloc(out, null, av_get_channel_layout_nb_channels,
                    outSamplesCount, AVSampleFormat.fromSampleFormat(outStream.getSampleFormat()), 0);

            int ret = swrContext.convert(out, outSamplesCount, inPtr, inSampleCount);

            // The sample block is freed before checkError handles the negative code.
            if (ret < 0) {
                AVUtilLib.av_free(out.getPointer());
                FfmpegException.checkError(ret);
            }

            // no samples were produced
            if (ret == 0) {
                AVUtilLib.av_free(out.getPointer());
                return null;
            }


            AudioFrameBuilder frameBuilder = new AudioFrameBuilder();
            frameBuilder.setNumSamples(ret);
            // Bytes per sample frame in one buffer: the sample width, multiplied by the channel
            // count when interleaved. Example: s16 stereo interleaved gives 4, and float planar
            // gives 4 per plane.
            long bytes = outFormat.getBitWidth() / 8;
            if(!outStream.getSampleFormat().isPlanar()) {
                bytes *= av_get_channel_layout_nb_channels;
            }
            frameBuilder.setSampleSizes(new long[] { bytes });

            MediaBufferBuilder builder = new MediaBufferBuilder();
            builder.setMetadata(Stream2.class, outStream);
            builder.setMetadata(ChunkIndex.class, frameBuilder.build());
            builder.setDuration(TimeValue.ofRational(ret, outSampleRate).convertTo(outStream.getTimeBase()));
            builder.setPts(TimeValue.of(outPts, outStream.getTimeBase()));

            // Each buffer covers only the ret samples produced, not the allocated outSamplesCount.
            // Example: 1115 s16 stereo interleaved samples give 4460 bytes.
            int outBuffSize = (int) (ret * bytes);

            int buffersCnt = outStream.getSampleFormat().isPlanar() ? av_get_channel_layout_nb_channels : 1;

            ByteBuffer[] buffArr = new ByteBuffer[buffersCnt];
            for(int i = 0; i < buffersCnt; i++) {
                buffArr[i] = out.getPointerAt(i).asByteBuffer(outBuffSize);
            }

            builder.setBuffers(buffArr);

            // Ownership of the native block passes to the returned buffer: the flag callback frees
            // it on release, while only the pointer array is released in the finally block below.
            Pointer pointer = out.getPointer();
            builder.setFlags(() -> {
                AVUtilLib.av_free(pointer);
            });

            return builder.create();
        } finally {
            STDLib.release(out);
            if (inPtr != null) {
                STDLib.release(inPtr);
            }
        }
    }

    private long computePts(MediaBuffer buffer) {
        long val = Long.MIN_VALUE;
        // Product of both rates. Timestamps are handed to next_pts in units of 1/(inRate*outRate)
        // seconds.
        long ch = (long) inStream.getSampleRate() * outStream.getSampleRate();

        // An absent or indefinite pts stays Long.MIN_VALUE, which next_pts takes as an unknown
        // timestamp.
        if(buffer != null && !buffer.getPts().isIndefinite()) {
            double rescaled = ((double) ch * buffer.getPts().ticks * inStream.getTimeBase().getNumerator()) / inStream.getTimeBase().getDenominator();
            val = DoubleMath.roundToLong(rescaled, RoundingMode.HALF_UP);
        }

        // Dividing by the input rate turns 1/(inRate*outRate) units into output samples. Example:
        // for 44100 to 48000 Hz and pts 441 in 1/44100, 2116800000 * 441 / 44100 = 21168000. If
        // next_pts returns that unchanged, 21168000 / 44100 = 480, which is 0.01 s in the 1/48000
        // output time base.
        return DoubleMath.roundToLong(((double) swrContext.next_pts(val)) / inStream.getSampleRate(), RoundingMode.HALF_UP);
    }

    /**
     * Sums limit() rather than remaining(), so each buffer counts from index 0 whatever its
     * position.
     */
    private int countBytes(MediaBuffer buffer) {
        int inSampleCount = 0;
        for(ByteBuffer b : buffer.getBuffers()) {
            inSampleCount += b.limit();
        }
        return inSampleCount;
    }

    /**
     * Nulling the field makes a repeated dispose do nothing and makes a later reset skip the
     * context.
     */
    @Override
    public synchronized void dispose() {
        if (swrContext != null) {
            swrContext.free();
            swrContext = null;
        }
    }
}
