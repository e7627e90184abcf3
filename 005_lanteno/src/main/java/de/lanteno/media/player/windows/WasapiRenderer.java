/*
 * Feeds decoded audio from a playback source into a WASAPI render buffer and reports the current
 * media position. The constructor reads the endpoint's buffer size and mix format, then builds a
 * converter to that format, with a volume filter in front for discrete-channel input. Each
 * fillBuffer call computes the free space, pulls frames from the source's audio queue through the
 * volume filter, input converter and optional resampler, and copies bytes until the device buffer
 * is full or no data is left. The current frame, the time base and the end-of-stream flags are
 * shared state, which is why the public methods that touch them are synchronized. reset clears
 * that state, and dispose also frees the converters and the render client.
 */
package de.lanteno.media.player.windows;

import com.google.common.math.DoubleMath;

import de.lanteno.base.LifecycleService;
import de.lanteno.ffmpeg.pipeline.AudioConverter;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.ChannelType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.audio.AudioParams;
import de.lanteno.media.av.filter.ConfigureAction;
import de.lanteno.media.av.filter.ConfigureResult;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.Resettable;
import de.lanteno.media.av.pipeline.signal.Signals;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.player.PlaybackSource;
import de.lanteno.media.player.VolumeFilter;
import de.lanteno.media.player.windows.win32.coreaudio.AUDCLNT_BUFFERFLAGS;
import de.lanteno.media.player.windows.win32.coreaudio.WASAPI$IAudioRenderClient;
import de.lanteno.media.player.windows.win32.coreaudio.WAVEFORMATEXTENSIBLE;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class WasapiRenderer extends NativeLibraryLoader implements LifecycleService, Resettable {

    /**
     * Supplies the audio client (buffer size, mix format, padding, render service) and the device
     * clock read through getPosition and getFrequency.
     */
    private final WasapiAudioOutput audioSession;

    private WASAPI$IAudioRenderClient renderClient;

    private AudioParams format;

    private PlaybackSource source;

    /**
     * The frame being copied can span several fillBuffer calls, so it is kept here and its buffer
     * position marks how much has already been written.
     */
    private Buffer frame;
    /**
     * Timestamp of the frame pulled most recently; getPosition adds the elapsed device time to it.
     */
    private MediaValue baseTime;
    /**
     * Device clock reading taken when baseTime was set, minus the duration of the frames still
     * queued in the endpoint buffer at that moment.
     */
    private MediaValue offsetTime;

    /**
     * Total endpoint capacity in frames; the free space is this minus the current padding.
     */
    private int bufferFrames;
    /**
     * Bytes per frame in the mix format, used to convert frame counts to bytes for GetBuffer and
     * bytes back to frames for ReleaseBuffer.
     */
    private int blockAlign;
    private int sampleRate;
    /**
     * Set once an end-of-stream signal is taken from the queue; drained becomes true only when, in
     * addition, the filter chain returns no frame.
     */
    private boolean endOfStream;
    private volatile boolean drained;
    private float playbackRate = 1;

    private VolumeFilter volumeFilter;
    private AudioConverter inputConverter;
    private AudioConverter resampler;

    /**
     * The constructor leaves format as the parameters the resampler starts from, which are the
     * input converter's output.
     */
    WasapiRenderer(WasapiAudioOutput audioSession,
                   AudioParams input,
                   PlaybackSource source) {
        super();

        this.audioSession = audioSession;
        bufferFrames = this.audioSession.getAudioClient().GetBufferSize();

        // Only the type of the first channel is checked; the params passed on become the volume
        // filter's output params.
        if (input.getChannelLayout().getChannelTypes().get(0) == ChannelType.DISCRETE) {
            volumeFilter = new VolumeFilter();
            input = (AudioParams) volumeFilter.configure(input).getParams();
        }

        // The mix format is allocated by COM and freed in the finally block, so every value needed
        // later is copied into fields inside the try, and it is freed even if the sample format is
        // rejected.
        final WAVEFORMATEXTENSIBLE mixFormat = this.audioSession.getAudioClient().GetMixFormat();
        try {
            blockAlign = mixFormat.Format().nBlockAlign();
            sampleRate = mixFormat.Format().nSamplesPerSec();
            inputConverter = createInputConverter(mixFormat);
            final ConfigureResult inputParams = inputConverter.configure(input);
            // IGNORE means the input already needs no conversion, so the input params are kept as
            // they are.
            format = inputParams.getAction() == ConfigureAction.IGNORE ? input : (AudioParams) inputParams.getParams();
        } finally {
            if (mixFormat != null) {
                Objbase.CoTaskMemFree(mixFormat.ptr);
            }
        }

        renderClient = this.audioSession.getAudioClient().GetService(WASAPI$IAudioRenderClient.class);
        this.source = source;
    }

    /**
     * The volume only has an effect when a volume filter exists (discrete layouts); otherwise the
     * call is ignored and getVolume reports 0.
     */
    public void setVolume(int volume) {
        if (volumeFilter != null) {
            volumeFilter.setVolume(volume);
        }
    }

    public int getVolume() {
        return volumeFilter != null ? volumeFilter.getVolume() : 0;
    }

    /**
     * Blocks on the audio queue when it is empty, and an interrupt signal surfaces here as
     * InterruptedException. Example: 4800 buffer frames with 1800 of padding leave 3000 free; at
     * blockAlign 8 the byte view is 24000 bytes.
     */
    public synchronized boolean fillBuffer() throws InterruptedException {
        final int framesAvailable = bufferFrames - audioSession.getAudioClient().GetCurrentPadding();
        // When the buffer is full nothing is written and the current drained state is returned.
        if (framesAvailable <= 0) {
            return drained;
        }
        final ByteBuffer data = renderClient.GetBuffer(framesAvailable).asByteBuffer(framesAvailable * blockAlign);
        int silent = 0;
        try {
            do {
                if (frame == null) {
                    frame = pullFrame(source);
                    if (frame != null) {
                        baseTime = frame.getTimestamp();
                        // Padding frames are converted to seconds, e.g. 1800 / 48000 = 0.0375 s.
                        final MediaValue paddingTime = MediaValue.fromSeconds((double) audioSession.getAudioClient().GetCurrentPadding() / sampleRate);
                        offsetTime = MediaValue.of(audioSession.getPosition(), audioSession.getFrequency()).subtract(paddingTime);
                    } else {
                        // No data is left. If nothing was written, the buffer is flagged silent
                        // instead of being filled.
                        if (data.position() == 0) {
                            silent = AUDCLNT_BUFFERFLAGS.AUDCLNT_BUFFERFLAGS_SILENT.value();
                        }
                        break;
                    }
                }

                final ByteBuffer buffer = frame.getData(0);
                if (buffer != null) {
                    final int limit = buffer.limit();
                    // The frame's limit is narrowed so that put never overflows data, then
                    // restored. Example: 10000 bytes left in the frame and 6000 free copies 6000
                    // and leaves 4000 for the next call.
                    buffer.limit(Math.min(limit, buffer.position() + data.remaining()));
                    data.put(buffer);
                    buffer.limit(limit);
                }

                // A partly copied frame is kept for the next call; it is only released once it is
                // empty or has no data plane.
                if (buffer == null || buffer.remaining() == 0) {
                    frame.release();
                    frame = null;
                }
            } while (data.remaining() > 0);
        } finally {
            // Runs even when pullFrame throws, so the buffer obtained from GetBuffer is always
            // handed back with the whole frames written so far.
            renderClient.ReleaseBuffer(data.position() / blockAlign, silent);
        }
        return drained;
    }

    /**
     * Replaces any resampler with one whose output rate is the format rate divided by the playback
     * rate, rounded half up; e.g. 48000 Hz at rate 1.5 gives 32000 Hz. An unchanged rate returns
     * early and keeps the current resampler.
     */
    public synchronized void setPlaybackRate(float playbackRate) {
        if (playbackRate == this.playbackRate) {
            return;
        }
        if (resampler != null) {
            resampler.dispose();
            resampler = null;
        }
        resampler = new AudioConverter();

        final int sampleRate = DoubleMath.roundToInt(format.getSampleRate() / playbackRate, RoundingMode.HALF_UP);
        resampler.sampleRate().set(sampleRate);
        resampler.configure(format);
        this.playbackRate = playbackRate;
    }

    /**
     * Position = baseTime + (clock now − offsetTime) × playbackRate; e.g. baseTime 10 s,
     * offsetTime 2 s, clock 3 s and rate 2 give 12 s. Before the first frame, and after reset, the
     * result is zero.
     */
    public synchronized MediaValue getPosition() {
        if (baseTime == null) {
            return MediaValue.ZERO;
        }
        final MediaValue position = MediaValue.of(audioSession.getPosition(), audioSession.getFrequency());
        final MediaValue diffTime = position.subtract(offsetTime);

        return baseTime.add(diffTime.multiply(playbackRate));
    }

    /**
     * Converters are reset rather than disposed, and the playback rate and resampler are kept, so
     * playback can resume with the same chain.
     */
    @Override
    public synchronized void reset() {
        endOfStream = false;
        drained = false;
        baseTime = null;
        if (frame != null) {
            frame.release();
            frame = null;
        }

        if (inputConverter != null) {
            inputConverter.reset();
        }
        if (resampler != null) {
            resampler.reset();
        }
    }

    @Override
    public synchronized void dispose() {
        // Resetting first releases any pending frame before the converters are disposed.
        reset();
        if (resampler != null) {
            resampler.dispose();
        }
        if (inputConverter != null) {
            inputConverter.dispose();
        }

        renderClient = Unknwn.IUnknown.SafeRelease(renderClient);
    }

    /**
     * Once drained, returns null without touching the queue, so later fillBuffer calls never block
     * after the end of the stream.
     */
    private Buffer pullFrame(final PlaybackSource playerSource) throws InterruptedException {
        if (drained) {
            return null;
        }

        // Skip signals until a data buffer arrives or the stream has ended.
        Buffer frame = null;
        while (!endOfStream) {
            frame = playerSource.getAudioQueue().take();

            if (Signals.isInterrupt(frame)) {
                throw new InterruptedException();
            }

            if (Signals.isData(frame)) {
                break;
            }

            // Non-data signals are discarded, and each one overwrites endOfStream, so the flag
            // only reflects the most recent signal taken.
            endOfStream = Signals.isEndOfStream(frame);
            frame = null;
        }

        if (frame != null) {
            frame = applyFilter(volumeFilter, frame);
        }

        // The converter and the resampler are called even with null input after end of stream, and
        // anything they return is still delivered; drained is only set once they also return null.
        frame = applyFilter(inputConverter, frame);
        frame = applyFilter(resampler, frame);

        drained = endOfStream && frame == null;
        return frame;
    }

    /**
     * The input is released after process whether or not it throws, so callers must not touch it
     * afterwards; a null filter passes the input through unreleased.
     */
    private static Buffer applyFilter(final Filter filter, final Buffer input) {
        if (filter == null) {
            return input;
        }

        try {
            return filter.process(input);
        } finally {
            if (input != null) {
                input.release();
            }
        }
    }

    /**
     * The channel layout and sample rate come from the mix format; a PCM subformat maps to signed
     * 32-bit samples and IEEE float maps to FLOAT, and any other subformat throws.
     */
    private static AudioConverter createInputConverter(final WAVEFORMATEXTENSIBLE mixFormat) {
        final AudioConverter inputConverter = new AudioConverter();
        inputConverter.channelLayout().set(ChannelLayout.fromMask(mixFormat.dwChannelMask()));
        inputConverter.sampleRate().set(mixFormat.Format().nSamplesPerSec());

        switch (mixFormat.SubFormat()) {
            case KSDATAFORMAT_SUBTYPE_PCM: {
                inputConverter.sampleFormat().set(SampleFormat.SIGNED_32_BIT);
                break;
            }
            case KSDATAFORMAT_SUBTYPE_IEEE_FLOAT: {
                inputConverter.sampleFormat().set(SampleFormat.FLOAT);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported sample format: " + mixFormat.SubFormat());
            }
        }
        return inputConverter;
    }
}
