/*
 * Changes audio playback speed by delegating to an inner filter chosen from the speed and
 * keepPitch attributes. configure derives the output track by scaling duration and start time by
 * 1/speed. process2 rebuilds the inner filter whenever either attribute changes, feeds it each
 * buffer and restamps its output with the outer track. With keepPitch and a speed from 0.5 to 2 a
 * time-stretch filter is used. Otherwise the audio is resampled to another rate while the track
 * keeps the input rate, which shifts speed and pitch together.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MethodMarker;
import com.google.common.math.DoubleMath;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedProcessor extends BaseFilter {

    /**
     * Inclusive range of speeds for which keepPitch uses time stretching; outside it the resampler
     * is used.
     */
    public static final float MIN_SPEED = 0.5f;
    public static final float MAX_SPEED = 2f;
    private Attribute2<Float> speed;
    private Picture outStream;
    private Picture inStream;
    private BaseFilter processor;
    /**
     * lastSpeed and lastKeepPitch hold the values the current processor was built with; process2
     * compares against them to detect attribute changes.
     */
    private float lastSpeed;
    private boolean lastKeepPitch;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private Attribute2<Boolean> keepPitch;

    public SpeedProcessor() {
        this.speed = Attributes2.create("speed", 1f, false, Float.class, this);
        this.keepPitch =  Attributes2.create("keepPitch", false, false, Boolean.class, this);
    }

    public Attribute2<Float> getSpeed() {
        return speed;
    }

    public Attribute2<Boolean> getKeepPitch() {
        return keepPitch;
    }

    @Override
    public Decision configure(Track stream) {

        if (!(stream instanceof Picture)) {
            throw new IllegalArgumentException("Only audio streams supported but got " + stream);
        }

        inStream = (Picture) stream;

        // Speed 2 gives 0.5, so a 10 s duration becomes 5 s; speed 0.5 doubles it.
        Float speedCompensation = 1 / speed.getValue();

        outStream = new AudioStreamBuilder()
                .copyFromStream(inStream)
                .setDuration(inStream.getDuration().scale(speedCompensation))
                .setStartTime(inStream.getStartTime().scale(speedCompensation))
                .buildAudioStream();

        return Decision.of(outStream, Action.APPLY, Delivery.INSERT);
    }

    @Override
    @MethodMarker
    public MediaBuffer process2(MediaBuffer buffer) {

        // End of stream becomes a null input so the inner filter is flushed. A plain null is
        // passed on only when a time-stretch filter is active; otherwise it yields null at once.
        if (FlowControl.isEos(buffer)) {
            buffer = null;
        } else {
            if (!hasTimeStretch() && buffer == null) {
                return null;
            }
        }

        float currentSpeed = speed.getValue();
        boolean currentKeepPitch = keepPitch.getValue();
        // The processor is built on the first call and rebuilt whenever speed or keepPitch changed
        // since the last call, with the old one disposed first.
        if (currentSpeed != lastSpeed
                || currentKeepPitch != lastKeepPitch
                || processor == null) {

            if (processor != null) {
                processor.dispose();
            }
            logger.debug("Initializing speed processor with speed {}, keepPitch = {}", currentSpeed, currentKeepPitch);

            processor = createProcessor(currentSpeed, currentKeepPitch);
        }

        lastSpeed = currentSpeed;
        lastKeepPitch = currentKeepPitch;

        MediaBuffer b = processor.process2(buffer);
        if (b == null) {
            // preserve null
            return null;
        }
        // For an AudioFilter the pts and duration are kept as they are; only the track is replaced
        // with outStream, and the frame's TimeBase2 is copied when present.
        if (processor instanceof AudioFilter) {
            MediaBufferBuilder bb = MediaBufferBuilder.from(b, MetadataMode.PROPAGATE);
            bb.setPts(b.getPts());
            bb.setDuration(b.getDuration());
            bb.setMetadata(Track.class, outStream);
            TimeBase2 timeBase2 = b.getMetadata(TimeBase2.class);
            if (timeBase2 != null) {
                bb.setMetadata(TimeBase2.class, timeBase2);
            }
            return bb.build();

        } else {
            try {
                Picture s = (Picture) b.getMetadata(Track.class);

                // pts are scaled by 1/speed to match the resampled stream
                RationalTime pts = b.getPts()
                        .scale(1.0 / currentSpeed)
                        .convertTo(outStream.getTimeBase());
                logger.trace("Pts in {} -> out {}", buffer != null ? buffer.getPts() : null, pts);
                MediaBufferBuilder bb = MediaBufferBuilder.from(b, MetadataMode.PROPAGATE);
                bb.setPts(pts);
                bb.setDuration(b.getDuration());
                // Relabelling with outStream turns resampling into a speed change: the samples are
                // at the resampler's rate but the track keeps the input rate, e.g. speed 1.5 makes
                // 29400 samples per second that play at 44100.
                bb.setMetadata(Track.class, outStream);
                TimeBase2 timeBase2 = b.getMetadata(TimeBase2.class);
                if (timeBase2 != null) {
                    bb.setMetadata(TimeBase2.class, timeBase2);
                }
                return bb.create();
            } finally {
                // The inner filter's buffer is released once the restamped copy is built, on
                // success or failure.
                b.release();
            }
        }
    }

    private BaseFilter createProcessor(float currentSpeed, boolean currentKeepPitch) {

        BaseFilter result = null;
        // Time stretching is used only when keepPitch is set and the speed lies within
        // MIN_SPEED..MAX_SPEED; every other case resamples, with a warning when pitch cannot be
        // kept.
        if (currentKeepPitch
                && currentSpeed >= MIN_SPEED
                && currentSpeed <= MAX_SPEED) {
            result = TimeStretchFactory.create(currentSpeed);
        } else {
            if (currentKeepPitch) {
                logger.warn("speed {} out of range for keepPitch, falling back to resampling", currentSpeed);
            }
            // resampling
            AudioResampler resampler = new AudioResampler();
            // The target rate is inputRate / speed, e.g. 44100 / 1.5 = 29400 or 44100 / 0.5 =
            // 88200. At speed 1 the rate equals the input's, so the resampler configures itself as
            // a pass-through.
            int newSampleRate = DoubleMath.roundToInt(
                    inStream.getSampleRate() / currentSpeed,
                    RoundingMode.HALF_UP
            );
            logger.debug("speed set to {}, target sample rate set to {}", currentSpeed, newSampleRate);
            // The format is pinned to the input, so only the rate attribute differs. The rate goes
            // through getTargetSampleRate(), which AudioResampler reads as its output rate.
            resampler.getSampleFormat().setValue(inStream.getSampleFormat());
            resampler.getTargetSampleRate().setValue(newSampleRate);
            result = resampler;
        }

        // Every call creates a fresh filter, so AudioResampler's configure-once check is never
        // hit.
        result.configure(inStream);

        return result;
    }

    @Override
    public void reset() {
        // Only the inner filter is reset; the remembered speed and keepPitch stay, so no rebuild
        // follows.
        if (processor != null) {
            processor.reset();
        }
    }

    @Override
    public void dispose() {
        if (processor != null) {
            processor.dispose();
        }
    }

    private boolean hasTimeStretch() {

        // False before any processor exists as well as for a resampler, so null inputs arriving
        // before the first buffer make process2 return null.
        if (processor != null && !(processor instanceof AudioResampler)) {
            return true;
        } else {
            return false;
        }
    }
}
