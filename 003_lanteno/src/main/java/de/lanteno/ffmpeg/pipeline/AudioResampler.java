/*
 * Converts audio buffers to a target sample rate, sample format and channel layout with
 * libswresample through JNI. configure must run first. It settles the output parameters from the
 * filter attributes, falling back to the input's values, and then either builds a new output track
 * with a PCM codec and a resampler context, or passes the input through unchanged. process2 then
 * feeds each buffer, and a null flush buffer, through that context. It allocates a native sample
 * block whose release is handed to the returned buffer. reset re-initialises the context and
 * dispose frees it.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.avutil.ChannelLayout;
import de.lanteno.ffmpeg.jni.swresample.SwrContext;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioResampler extends AudioFormatFilter {

    /**
     * Native resampler state, created only in initResampler when resampling is needed. It stays
     * null for a pass-through filter and is set back to null by dispose.
     */
    private SwrContext swrContext;

    private Picture outStream;
    private Picture inStream;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Starts true and is cleared by configure only when format, rate and layout all match the
     * input; when false, process2 hands buffers straight back.
     */
    private boolean resampleNeeded = true;
    /**
     * outSampleRate and outFormat hold the resolved output parameters after configure; process2
     * reads them for buffer durations and sample sizes.
     */
    private Integer outSampleRate;
    private SampleFormat outFormat;

    @Override
    public synchronized void reset() {

        // The null check makes reset harmless on a pass-through filter or after dispose; init
        // re-initialises the existing context rather than allocating a new one.
        if (swrContext != null) {
            swrContext.init();
        }
        super.reset();
    }

    @Override
    public Decision configure(Track inStream) {

        Preconditions.checkNotNull(inStream, "inStream is null");
        // Each instance can be configured once and a second call fails here, so a different rate
        // needs a new resampler, which is what SpeedProcessor creates.
        Preconditions.checkState(this.inStream == null, "Already configured for " + this.inStream);
        this.inStream = (Picture) inStream;

        // The getTargetSampleRate() attribute is read as the output sample rate. It falls back to the
        // input's getWidth(), which is also used as the input rate below.
        outSampleRate = (Integer) getTargetSampleRate().getValue();
        // Each output parameter falls back to the matching input value when its attribute is
        // unset; here the rate falls back to the input's getSampleRate(), so a filter with no
        // attributes set becomes a pass-through.
        if (outSampleRate == null) {
            outSampleRate = this.inStream.getSampleRate();
        }

        outFormat = (SampleFormat) getSampleFormat().getValue();
        if (outFormat == null) {
            outFormat = this.inStream.getSampleFormat();
        }

        MediaFormat outChannelLayout = (MediaFormat) getChannelLayout().getValue();
        if (outChannelLayout == null) {
            outChannelLayout = this.inStream.getChannelLayout();
        }

        // Resampling is skipped only when all three parameters match. Changing just the rate, e.g.
        // 44100 to 48000 with the same format and layout, still leaves resampleNeeded true.
        if (this.inStream.getSampleFormat().equals(outFormat) &&
                this.inStream.getSampleRate() == outSampleRate &&
                outChannelLayout == this.inStream.getChannelLayout()) {
            resampleNeeded = false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Initialising swrContext: ch: %s to %s, in: %s , out: %s", this.inStream.getChannelLayout(), outChannelLayout, this.inStream.getSampleFormat(), outFormat));
            logger.debug("out sample rate {}, resample needed {}", outSampleRate, resampleNeeded);
        }

        if (resampleNeeded) {

            AudioStreamBuilder builder = new AudioStreamBuilder();
            builder.copyFromStream(this.inStream);
            builder.setSampleRate(outSampleRate);
            // The output time base is one tick per output sample, e.g. 1/48000, so pts and
            // durations on this track count samples.
            TimeBase timebase = TimeBase.of(1L, outSampleRate);
            builder.setTimeBase(timebase);
            // Bit rate is taken as rate times bits per sample, e.g. 48000 * 16 = 768000.
            builder.setBitRate(outSampleRate * outFormat.getBitsPerSample());
            builder.setDuration(this.inStream.getDuration().convertTo(timebase));

            builder.setSampleFormat(outFormat);
            builder.setChannelLayout(outChannelLayout);

            AudioCodec codec = null;
            // Picks the PCM codec by sample width, with float grouped with 32-bit; any format not
            // listed leaves codec null.
            switch (outFormat) {
                case FLOAT:
                case FLOAT_P:
                case SIGNED_32_BIT:
                case SIGNED_32_BIT_P:
                    codec = StreamCodec.PCM_32;
                    break;
                case SIGNED_16_BIT:
                case SIGNED_16_BIT_P:
                    codec = StreamCodec.PCM_16;
                    break;
                case UNSIGNED_8_BIT:
                case UNSIGNED_8_BIT_P:
                    codec = StreamCodec.PCM_8;
                    break;
            }
            builder.setAudioCodec(codec);
            outStream = builder.buildAudioStream();

            // Runs after outStream is built because initResampler reads the output channel layout
            // from it.
            initResampler(this.inStream);

        } else {
            outStream = this.inStream;
        }

        // A new track is applied with delayed delivery; a pass-through reports IGNORE instead.
        return (outStream != this.inStream
                ? Decision.of(outStream, Action.APPLY, Delivery.DELAY)
                : Decision.of(Action.IGNORE));
    }

    /**
     * Builds the libswresample context from the output, then the input, layout, format and rate,
     * sets explicit channel counts and initialises it. Both temporary native layout structs are
     * uninitialised and released in finally, whether allocation succeeds or throws.
     */
    private void initResampler(Picture inStream) {

        Pointer outChannelLayoutPtr = STDLib.resolveLibraryPaths(AVChannelLayout.class);
        Pointer inputChannelLayoutPtr = STDLib.resolveLibraryPaths(AVChannelLayout.class);
        try {
            AVChannelLayout inputChannelLayout = (AVChannelLayout) inputChannelLayoutPtr.get();
            AVChannelLayout outputChannelLayout = (AVChannelLayout) outChannelLayoutPtr.get();
            outputChannelLayout.fromAudioChannelLayout(outStream.getChannelLayout());
            inputChannelLayout.fromAudioChannelLayout(inStream.getChannelLayout());

            swrContext = SwrContext.alloc_set_opts2(outputChannelLayout, AVSampleFormat.fromSampleFormat(outFormat), outSampleRate,
                inputChannelLayout, AVSampleFormat.fromSampleFormat(inStream.getSampleFormat()), inStream.getSampleRate(),
                0, null);

            // alloc_set_opts2 reports failure by returning null, which becomes an exception here
            // before the context is used.
            Preconditions.checkNotNull(swrContext, "unable to allocate resample context");

            int nb_input_channels = inStream.getChannelLayout().trackCount();
            AVUtilLib.av_opt_set_int(swrContext.ptr, "in_channel_count", nb_input_channels, 0);
            int nb_output_channels = outStream.getChannelLayout().trackCount();
            AVUtilLib.av_opt_set_int(swrContext.ptr, "out_channel_count", nb_output_channels, 0);
            swrContext.init();
        } finally {
            ChannelLayout.av_channel_layout_uninit(outChannelLayoutPtr);
            ChannelLayout.av_channel_layout_uninit(inputChannelLayoutPtr);
            STDLib.release(outChannelLayoutPtr);
            STDLib.release(inputChannelLayoutPtr);
        }
    }

    @Override
    public MediaBuffer process2(MediaBuffer inbuffer) {

        // Pass-through returns the very same buffer, so it retains it once more and the returned
        // buffer carries its own reference next to the input's.
        if (!resampleNeeded) {

            if (inbuffer != null) {
                inbuffer.retain();
            }

            return inbuffer;
        }

        int inNbSamples = 0;
        int numInChannels = inStream.getChannelLayout().trackCount();
        PPointer inputData = null;

        // A null input is a flush: inNbSamples stays 0 and inputData stays null, so convert only
        // drains samples held in the context.
        if (inbuffer != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing {}", inStream);
                logger.debug("Resampler input is {}", inbuffer);
            }
            // countBytes sums every plane, so dividing by channels and bytes per sample gives
            // samples per channel for packed and planar input alike, e.g. 4096 bytes of 16-bit
            // stereo is 4096 / 2 / 2 = 1024.
            inNbSamples = countBytes(inbuffer) / numInChannels / (inStream.getSampleFormat().getBitsPerSample() / 8);
            ByteBuffer[] buffers = inbuffer.getBuffers();
            inputData = PPointer.allocateArray(buffers.length, Byte.class);
            for (int i = 0; i < buffers.length; i++) {
                Pointer ptr = Pointer.fromByteBuffer(buffers[i]);
                inputData.setElement(i, ptr);
            }
        }

        // Output capacity covers the new samples plus the context's delay, scaled to the output
        // rate and rounded up so it is never short, e.g. 1024 samples from 44100 to 48000 with no
        // delay gives 1114.56, rounded up to 1115.
        int nbSamples = DoubleMath.roundToInt(
                ((double) inNbSamples + swrContext.get_delay(outStream.getSampleRate()))
                        * outStream.getSampleRate()
                        / inStream.getSampleRate(),
                RoundingMode.UP
        );

        // Computed before convert, since next_pts is given the timestamp of the input that is
        // about to be fed.
        long inPts = computePts(inbuffer);

        // our output buffer
        PPointer outputData = null;
        try {
            int nb_output_channels = outStream.getChannelLayout().trackCount();
            // Planar output needs one data pointer per channel; packed output interleaves all
            // channels behind a single pointer.
            if (outStream.getSampleFormat().isPlanar()) {
                outputData = PPointer.allocateArray(nb_output_channels, Byte.class);
            } else {
                outputData = PPointer.allocate(Byte.class);
            }

            // allocate output samples, this is allocated internally and needs to be freed
            AVUtilLib.av_samples_alloc(outputData, null, nb_output_channels, nbSamples, AVSampleFormat.fromSampleFormat(outStream.getSampleFormat()), 0);

            // resample
            int outNbSamples = swrContext.convert(outputData, nbSamples, inputData, inNbSamples);
            // On error the sample block is freed before checkError throws, because no buffer will
            // take ownership of it.
            if (outNbSamples < 0) {
                AVUtilLib.av_free(outputData.getValue());
                FfmpegException.checkError(outNbSamples);
            }

            // No output happens when the context holds samples back, and the caller then gets null
            // instead of an empty buffer.
            if (outNbSamples == 0) {
                AVUtilLib.av_free(outputData.getValue());
                return null;
            }

            AudioFrameBuilder audioFrameBuilder = new AudioFrameBuilder();
            audioFrameBuilder.setNumSamples(outNbSamples);
            // For packed output one sample spans all channels, e.g. 16-bit stereo is 2 * 2 = 4
            // bytes, so the size below is bytes per plane in both layouts.
            long bytesPerSample = outFormat.getBitsPerSample() / 8;
            if (!outStream.getSampleFormat().isPlanar()) {
                bytesPerSample = bytesPerSample * nb_output_channels;
            }

            audioFrameBuilder.setSampleSizes(new long[]{bytesPerSample});

            MediaBufferBuilder builder = new MediaBufferBuilder();
            builder.setMetadata(Track.class, outStream);
            builder.setMetadata(TimeBase2.class, audioFrameBuilder.build());
            builder.setDuration(RationalTime.ofRational(outNbSamples, outSampleRate).convertTo(outStream.getTimeBase()));
            builder.setPts(RationalTime.of(inPts, outStream.getTimeBase()));

            // E.g. 1115 packed 16-bit stereo samples give 1115 * 4 = 4460 bytes, while planar
            // gives 1115 * 2 = 2230 bytes per plane.
            int outSize = (int)(outNbSamples * bytesPerSample);
            // Planar codecs require writing to multiple buffers,
            // so let's load every plane in the frame.
            int numBuffers = 1;
            if (outStream.getSampleFormat().isPlanar()) {
                numBuffers = nb_output_channels;
            }
            ByteBuffer[] bufferArray = new ByteBuffer[numBuffers];
            for (int ch = 0; ch < numBuffers; ch++) {
                bufferArray[ch] = outputData.getPointerAt(ch).asByteBuffer(outSize);
            }
            builder.setBuffers(bufferArray);
            // The first plane pointer addresses the one block av_samples_alloc made for all
            // planes, so the releaser frees every plane when the returned buffer is released.
            Pointer buffer = outputData.getValue();
            builder.setReleaser(() -> AVUtilLib.av_free(buffer));
            return builder.create();

        } finally {
            // Only the pointer arrays are released here, never the sample block.
            STDLib.release(outputData);
            STDLib.release(inputData);
        }
    }

    // converts the input pts to the resampler's time scale and asks it for the next output pts
    private long computePts(MediaBuffer inbuffer) {
        // Long.MIN_VALUE marks the pts as unknown, for a flush or for an input stamped at max
        // time.
        long inPts = Long.MIN_VALUE;
        // next_pts works in units of 1/(inRate * outRate), so the input pts in seconds is
        // multiplied by both rates; e.g. 44100 to 48000 with time base 1/44100 and 44100 ticks
        // (one second) gives 44100 * 48000 = 2116800000.
        long sampleRateFactor = (long) inStream.getSampleRate() * outStream.getSampleRate();
        if (inbuffer != null && !inbuffer.getPts().isMaxTime()) {
            inPts = DoubleMath.roundToLong(
                    (double)sampleRateFactor * inbuffer.getPts().ticks * inStream.getTimeBase().getNumerator()
                            / inStream.getTimeBase().getDenominator(), RoundingMode.HALF_UP
            );
        }

        // Dividing the result by the input rate leaves ticks of 1/outRate, the output time base;
        // the example above becomes 2116800000 / 44100 = 48000 ticks, still one second.
        return DoubleMath.roundToLong(
                (double)swrContext.next_pts(inPts)
                        / inStream.getSampleRate(),
                RoundingMode.HALF_UP
        );
    }

    /**
     * Uses each buffer's limit, so the total counts bytes from index 0 whatever the buffer's
     * position.
     */
    private int countBytes(MediaBuffer inbuffer) {
        int numBytes = 0;
        for (ByteBuffer b : inbuffer.getBuffers()) {
            numBytes += b.limit();
        }
        return numBytes;
    }

    @Override
    public synchronized void dispose() {

        // Freeing and nulling makes a repeated dispose harmless and turns a later reset into a
        // no-op.
        if (swrContext != null) {
            swrContext.free();
            swrContext = null;
        }
    }
}
