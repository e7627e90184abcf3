/*
 * Changes audio playback speed. configure records the input track and derives an output track
 * whose start time and duration are scaled by 1/speed. process creates the delegate processor on
 * first use and rebuilds it whenever speed or keepPitch differ from the previous buffer. Each
 * delegate output is relabeled with the output track. Outputs not coming from an AudioSinkFilter
 * also have their pts rescaled by 1/speed. configure must run before process, because building a
 * delegate configures it against the stored input track.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.math.DoubleMath;

import de.lanteno.media.codec.Internal;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempoFilter2 extends BaseFilter {
    /**
     * Inclusive bounds for the pitch-keeping path; speeds outside them fall back to resampling.
     */
    public static final float MIN_SPEED = 0.5f;
    public static final float MAX_SPEED = 2.0f;
    private Attribute2<Float> speed;
    private AudioTrack outStream;
    private AudioTrack inStream;
    private BaseFilter delegate;
    private float lastSpeed;
    private boolean lastKeepPitch;
    private Logger log = LoggerFactory.getLogger(getClass());
    private Attribute2<Boolean> keepPitch;

    public TempoFilter2() {
        speed = AttributeFactory.create("speed", 1f, false, Float.class, this);
        keepPitch = AttributeFactory.create("keepPitch", false, false, Boolean.class, this);
    }

    public Attribute2<Float> getSpeed() {
        return speed;
    }

    public Attribute2<Boolean> getKeepPitch() {
        return keepPitch;
    }

    @Override
    public FilterResult configure(MediaTrack source) {
        if(source instanceof AudioTrack == false) {
            throw new IllegalArgumentException("Only audio streams supported but got " + source);
        }
        inStream = (AudioTrack) source;
        // Start time and duration scale with the inverse of the speed
        Float sp = 1.0f / this.speed.getValue();
        outStream = new AudioStreamBuilder()
                .setTrack(inStream)
                .setStartTime(inStream.getStartTime().scale(sp))
                .setDuration(inStream.getDuration().scale(sp))
                .build();
        return FilterResult.of(outStream, FilterAction.APPLY, ProtocolType.INSERT);
    }

    @Internal
    @Override
    public MediaBuffer process(MediaBuffer inBuffer) {
        // An end-of-stream marker becomes null so the delegate drains. A plain null is passed on
        // only when isDrained reports true, and is otherwise answered with null at once.
        if(FlowControl.isEos(inBuffer)) {
            inBuffer = null;
        } else if(!isDrained() && inBuffer == null) {
            return null;
        }

        float speed = this.speed.getValue();
        boolean keepPitch = this.keepPitch.getValue();

        // The previous delegate is closed before its replacement is built. lastSpeed starts at 0,
        // but a null delegate forces the first build either way.
        if(speed != lastSpeed || keepPitch != lastKeepPitch || delegate == null) {
            if(delegate != null) {
                delegate.close();
            }
            log.debug("Initializing speed processor with speed {}, keepPitch = {}", speed, keepPitch);
            delegate = createProcessor(speed, keepPitch);
        }
        lastSpeed = speed;
        lastKeepPitch = keepPitch;
        MediaBuffer out = delegate.process(inBuffer);
        if(out == null) {
            return null;
        }
        // For this delegate type the pts and duration are kept as produced and only the track
        // metadata is swapped. The builder retains the source buffer instead of releasing it.
        if(delegate instanceof AudioSinkFilter) {
            final MediaBufferBuilder builder = MediaBufferBuilder.of(out, MetadataMode.PROPAGATE);
            builder.setPts(out.getPts());
            builder.setDuration(out.getDuration());
            builder.setMetadata(MediaTrack.class, outStream);
            TimingInfo timingInfo = out.getIfPresent(TimingInfo.class);
            if(timingInfo != null) {
                builder.setMetadata(TimingInfo.class, timingInfo);
            }
            return builder.buildAndRetainSource();
        }
        // Any other delegate's pts is scaled by 1/speed and converted to the output track's time
        // base. For example, 1 s at speed 2 becomes 0.5 s.
        try {
            AudioTrack stream = (AudioTrack) out.get(MediaTrack.class);
            Timestamp2 pts = out.getPts().scale(1.0 / speed).convert(outStream.getMetadata());
            log.trace("Pts in {} -> out {}", inBuffer != null ? inBuffer.getPts() : null, pts);
            final MediaBufferBuilder builder = MediaBufferBuilder.of(out, MetadataMode.PROPAGATE);
            builder.setPts(pts);
            builder.setDuration(out.getDuration());
            builder.setMetadata(MediaTrack.class, outStream);
            TimingInfo timingInfo = out.getIfPresent(TimingInfo.class);
            if(timingInfo != null) {
                builder.setMetadata(TimingInfo.class, timingInfo);
            }
            return builder.build();
        } finally {
            // The delegate's buffer is released after its contents are copied, even if building
            // fails.
            out.release();
        }
    }

    /**
     * Pitch keeping is used only when requested and the speed lies in [0.5, 2]. Otherwise the
     * audio is resampled to inRate / speed, e.g. 48000 / 1.5 = 32000, while the output track keeps
     * the input rate. The samples are therefore played back faster or slower by the speed. Only
     * the rate is changed: the format is pinned to the input's and the channel layout falls back
     * to the input's.
     */
    private BaseFilter createProcessor(final float speed, boolean keepPitch) {
        BaseFilter processor = null;
        if(keepPitch && speed >= MIN_SPEED && speed <= MAX_SPEED) {
            processor = Filters.tempo(speed);
        } else {
            if(keepPitch) {
                log.warn("speed {} out of range for keepPitch, falling back to resampling", speed);
            }
            SwrResampler resampler = new SwrResampler();
            // target sample rate is the input sample rate divided by the speed
            int ratio = DoubleMath.roundToInt(inStream.getSampleRate() / speed, RoundingMode.HALF_UP);
            log.debug("speed set to {}, target sample rate set to {}", speed, ratio);
            resampler.getSampleFormat().set(inStream.getSampleFormat());
            resampler.getSampleRate().set(ratio);
            processor = resampler;
        }
        // Uses the track stored by configure, so this fails if configure has not run.
        processor.configure(inStream);
        return processor;
    }

    @Override
    public void flush() {
        if(delegate != null) {
            delegate.flush();
        }
    }

    @Override
    public void close() {
        if(delegate != null) {
            delegate.close();
        }
    }

    /**
     * True only when the delegate is itself a TempoFilter2 that reports drained; every other
     * delegate yields false.
     */
    private boolean isDrained() {
        if(delegate instanceof TempoFilter2) {
            return ((TempoFilter2) delegate).isDrained();
        }
        return false;
    }
}
