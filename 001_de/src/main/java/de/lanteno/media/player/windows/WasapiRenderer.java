/*
 * Pulls decoded frames from the source's audio queue and passes each through an optional
 * discrete-to-mono mixer, a converter to the device's mix format, and an optional rate resampler.
 * It then copies the bytes into the free part of the WASAPI render buffer. The constructor needs
 * the output's audio client ready, since it reads buffer size and mix format and obtains the
 * render client. A frame larger than the free space is kept and continued on the next fill. The
 * reported position is the pts of the frame being copied plus the device time elapsed since that
 * frame was due to play, scaled by the rate.
 */
package de.lanteno.media.player.windows;

import com.google.common.math.DoubleMath;

import de.lanteno.base.Disposable;
import de.lanteno.ffmpeg.pipeline.AudioResampler;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.jni.win32.coreaudio.AUDCLNT_BUFFERFLAGS;
import de.lanteno.jni.win32.coreaudio.WASAPI;
import de.lanteno.jni.win32.coreaudio.WAVEFORMATEXTENSIBLE;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.DiscreteToMonoFilter;
import de.lanteno.media.player.MediaPlayer;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class WasapiRenderer implements Disposable, Resettable {

    private final WasapiAudioOutput audioClient;
    private WASAPI.IAudioRenderClient renderClient;
    private AudioStream format;
    private MediaPlayer source;
    /**
     * Frame partly copied into the device buffer, kept across fills until fully copied, then
     * released.
     */
    private MediaBuffer currentFrame;
    private TimeValue framePosition;
    /**
     * Device clock time at which currentFrame's first sample is expected to play.
     */
    private TimeValue timeOffset;
    /**
     * Device buffer capacity in frames, read once at construction.
     */
    private int bufferFrames;
    /**
     * Bytes per frame in the mix format; converts between byte counts and frame counts.
     */
    private int blockAlign;
    private int sampleRate;
    /**
     * Set once the queue delivered end of stream; endOfMedia additionally needs the filters to
     * produce nothing more.
     */
    private boolean inputDone;
    private volatile boolean endOfMedia;
    private DiscreteToMonoFilter channelMixer;
    private AudioResampler formatConverter;
    private AudioResampler rateFilter;
    private float rate = 1f;

    WasapiRenderer(WasapiAudioOutput audioClient, AudioStream audioStream, MediaPlayer source) {
        this.audioClient = audioClient;
        bufferFrames = this.audioClient.getAudioClient().GetBufferSize();

        // Only the first channel type is checked. A discrete stream gets a mixer, and the mixer's
        // output stream becomes the converter's input.
        if (audioStream.getChannelLayout().getChannelTypes().get(0) == ChannelType.DISCRETE) {
            channelMixer = new DiscreteToMonoFilter();
            audioStream = (AudioStream) channelMixer.configure(audioStream).getStream();
        }

        WAVEFORMATEXTENSIBLE waveFormat = this.audioClient.getAudioClient().GetMixFormat();
        try {
            blockAlign = waveFormat.Format().nBlockAlign();
            sampleRate = waveFormat.Format().nSamplesPerSec();

            formatConverter = createConverter(waveFormat);
            StageResult stageResult = formatConverter.configure(audioStream);
            // IGNORE means the converter leaves the stream unchanged, so the input stream
            // description is kept as the format.
            format = stageResult.getAction() != FrameFilter.Action.IGNORE
                    ? (AudioStream) stageResult.getStream()
                    : audioStream;
        } finally {
            // The mix format structure is freed once its values are read, even if configuring the
            // converter fails.
            if (waveFormat != null) {
                Objbase.CoTaskMemFree(waveFormat.ptr);
            }
        }
        renderClient = this.audioClient.getAudioClient().GetService(WASAPI.IAudioRenderClient.class);
        this.source = source;
    }

    public void setDelay(final int delay) {
        if (channelMixer != null) {
            channelMixer.setChannel(delay);
        }
    }

    public int getDelay() {
        return channelMixer != null
                ? channelMixer.getChannel()
                : 0;
    }

    public synchronized boolean fillBuffer() {
        // For example, a 4800-frame buffer with 3840 frames of padding leaves 960 frames, which is
        // 7680 bytes at a block alignment of 8.
        int availableFrameCount = this.bufferFrames - audioClient.getAudioClient().GetCurrentPadding();

        if (availableFrameCount <= 0) {
            return endOfMedia;
        }

        // Grab the free part of the device buffer through the IAudioRenderClient interface
        // and copy decoded audio into it until it is full or no more audio is available.

        int flags = 0;
        // Keep track of the buffer position so we can tell WASAPI how much we wrote into it
        ByteBuffer renderBuffer = renderClient.GetBuffer(availableFrameCount).asByteBuffer(availableFrameCount * blockAlign);
        try {
            do {
                if (currentFrame == null) {
                    MediaBuffer mediaBuffer = readFrame(source);
                    if (mediaBuffer == null) {
                        // No more data. If nothing was written, the buffer is released with the
                        // silent flag and WASAPI treats the released frames as silence.
                        if (renderBuffer.position() == 0) {
                            flags = AUDCLNT_BUFFERFLAGS.AUDCLNT_BUFFERFLAGS_SILENT.value();
                        }
                        break;
                    }

                    currentFrame = mediaBuffer;
                    //noinspection ConstantConditions
                    framePosition = currentFrame.getPts();
                    // calc time offset
                    TimeValue paddingTime = TimeValue.fromSeconds((double) audioClient.getAudioClient().GetCurrentPadding() / sampleRate);
                    timeOffset = TimeValue.ofRational(audioClient.getPosition(), audioClient.getClockFrequency()).minus(paddingTime);
                }

                ByteBuffer buffer = currentFrame.getBuffer(0);
                if (buffer != null) {
                    final int limit = buffer.limit();
                    // The copy is capped at the device buffer's free space, and the old limit is
                    // restored. Any unread bytes then stay in the frame for the next fill.
                    buffer.limit(Math.min(limit, buffer.position() + renderBuffer.remaining()));
                    renderBuffer.put(buffer);
                    buffer.limit(limit);
                }
                // A frame with no buffer, or one fully copied, is released and the next loop
                // iteration reads a new one.
                if (buffer == null || buffer.remaining() == 0) {
                    currentFrame.release();
                    currentFrame = null;
                }
            } while (renderBuffer.remaining() > 0);
        } finally {
            // The finally block releases every buffer that was obtained, even when reading or
            // copying throws. For example, 7680 bytes written at alignment 8 report 960 frames.
            int written = renderBuffer.position();
            // Release the buffer to WASAPI, passing the number of frames written into it.
            renderClient.ReleaseBuffer(written / blockAlign, flags);
        }
        return endOfMedia;
    }

    public synchronized void setRate(float rate) {
        // An unchanged rate keeps the current resampler; any other rate, including a return to 1,
        // builds a new one.
        if (rate == this.rate) {
            return;
        }
        if (rateFilter != null) {
            rateFilter.dispose();
            rateFilter = null;
        }
        rateFilter = new AudioResampler();
        // The target rate is divided by the playback rate. For example, 48000 Hz at rate 2
        // resamples to 24000 Hz, so the same audio plays in half the time; rate 1.5 gives 32000
        // Hz.
        final int sampleRate = DoubleMath.roundToInt(format.getSampleRate() / rate, RoundingMode.HALF_UP);
        rateFilter.getTargetSampleRate().setValue(sampleRate);
        rateFilter.configure(format);
        this.rate = rate;
    }

    public synchronized TimeValue getPosition() {
        if (framePosition == null) {
            return TimeValue.INVALID;
        }
        // For example, with a frame pts of 10 s, an offset of 1.9 s, a device clock of 2.4 s and
        // rate 2, the elapsed 0.5 s scales to 1 s, giving 11 s.
        final TimeValue currentPosition = TimeValue.ofRational(audioClient.getPosition(), audioClient.getClockFrequency());
        final TimeValue elapsed = currentPosition.minus(timeOffset);
        final TimeValue offset = elapsed.scale(rate);
        return framePosition.plus(offset);
    }

    @Override
    public synchronized void reset() {
        // The converter and rate resampler are reset, but the channel mixer is not. With
        // framePosition cleared, getPosition returns INVALID until the next frame is read.
        inputDone = false;
        endOfMedia = false;
        framePosition = null;
        if (currentFrame != null) {
            currentFrame.release();
            currentFrame = null;
        }

        if (formatConverter != null) {
            formatConverter.reset();
        }

        if (rateFilter != null) {
            rateFilter.reset();
        }
    }

    @Override
    public synchronized void dispose() {
        reset();
        if (rateFilter != null) {
            rateFilter.dispose();
        }
        if (formatConverter != null) {
            formatConverter.dispose();
        }
        // SafeRelease's return value is stored, so the field no longer refers to the released
        // interface.
        renderClient = Unknwn.IUnknown.SafeRelease(renderClient);
    }

    private MediaBuffer readFrame(MediaPlayer source) {
        if (endOfMedia) {
            return null;
        }

        MediaBuffer frame = null;
        // take blocks until the queue has an item. An interrupt restores the flag so the render
        // loop stops, and a cancel marker returns null without ending input. Other items without
        // data are skipped, and an end-of-stream marker ends the loop.
        while (!inputDone) {
            try {
                frame = source.getAudioTask().take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }

            if (FlowControl.isCancel(frame)) {
                return null;
            }
            if (FlowControl.hasData(frame)) {
                break;
            }
            inputDone |= FlowControl.isEos(frame);
            frame = null;
        }

        // The mixer only sees real frames, while the converter and rate resampler are called even
        // with null. endOfMedia is set only when input has ended and that call also returns
        // nothing.
        frame = frame != null
                ? applyFilter(channelMixer, frame)
                : frame;

        frame = applyFilter(formatConverter, frame);

        frame = applyFilter(rateFilter, frame);

        endOfMedia = inputDone && frame == null;
        return frame;
    }

    /**
     * A null filter passes the frame through unchanged and unreleased. Otherwise the input frame
     * is released after process, even when process throws.
     */
    private static MediaBuffer applyFilter(Filter channelMixer, MediaBuffer frame) {
        if (channelMixer == null) {
            return frame;
        }
        try {
            return channelMixer.process(frame);
        } finally {
            if (frame != null) {
                frame.release();
            }
        }
    }

    private static AudioResampler createConverter(WAVEFORMATEXTENSIBLE waveFormat) {
        AudioResampler converter = new AudioResampler();
        // The layout comes from the mix format's channel mask. PCM mix formats are fed 32-bit
        // signed samples and float formats are fed float. Any other subtype throws, which fails
        // the renderer's constructor.
        converter.getChannelLayout().setValue(MediaFormat.fromId(waveFormat.dwChannelMask()));
        converter.getTargetSampleRate().setValue(waveFormat.Format().nSamplesPerSec());
        switch (waveFormat.SubFormat()) {
            case KSDATAFORMAT_SUBTYPE_PCM:
                converter.getSampleFormat().setValue(SampleFormat.SIGNED_32_BIT);
                break;
            case KSDATAFORMAT_SUBTYPE_IEEE_FLOAT:
                converter.getSampleFormat().setValue(SampleFormat.FLOAT);
                break;
            default:
                throw new IllegalArgumentException("Unsupported sample format: " + waveFormat.SubFormat());
        }
        return converter;
    }
}
