/*
 * Changes audio playback speed by delegating to an inner processor. It uses ffmpeg's tempo filter
 * when pitch is to be kept and the speed lies in 0.5 to 2, and otherwise an AudioResampler whose
 * target rate is the input rate divided by speed. configure records the input and builds the
 * output description with times scaled by 1/speed. The processor is created on the first process
 * call and rebuilt whenever speed or keepPitch changes. Every output buffer is rebuilt with
 * outStream as its stream metadata, and timestamps from the non-sink path are scaled by 1/speed.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.math.DoubleMath;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the playback speed via resampling or a pitch preserving processor.
 * This filter is stateful, the processed speed is configured via the
 * {@link #speed} attribute.
 */
public class SpeedFilter extends BaseFilter {

    /**
     * Bounds for the tempo path. Outside them keepPitch is not honoured and resampling is used.
     */
    public static final float MIN_SPEED = .5f;
    public static final float MAX_SPEED = 2.0f;

    private Attribute2<Float> speed;
    private AudioStream outStream;
    private AudioStream inStream;
    private BaseFilter activeProcessor;
    /**
     * Settings the current processor was built with, compared on each call to decide whether to
     * rebuild it.
     */
    private float lastSpeed;
    private boolean lastKeepPitch;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private Attribute2<Boolean> keepPitch;

    public SpeedFilter() {
        speed = AttributeFactory.create("speed", 1.0f, false, Float.class, this);
        keepPitch = AttributeFactory.create("keepPitch", false, false, Boolean.class, this);
    }

    public Attribute2<Float> getSpeed() {
        return speed;
    }

    public Attribute2<Boolean> getKeepPitch() {
        return keepPitch;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        if(!(stream instanceof AudioStream)) {
            throw new IllegalArgumentException("Only audio streams supported but got " + stream);
        }
        inStream = (AudioStream) stream;

        // output times are scaled by the inverse speed
        Float inverse = 1.0f / speed.getValue();

        outStream = (AudioStream) new AudioStreamBuilder().fromStream(inStream)
                .setDuration(inStream.getStartTime().scale(inverse))
                .setStartTime(inStream.getDuration().scale(inverse))
                .build();

        return StageResult.of(outStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
    }

    @MethodMarker
    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        // End of stream is passed on to the processor as null.
        if(FlowControl.isEos(buffer)) {
            buffer = null;
        }
        else if(!usesPitchPreservation()) {
            if(buffer == null) {
                return null;
            }
        }

        float speedParam = speed.getValue();
        boolean preservePitch = keepPitch.getValue();
        // Speed and keepPitch are read on each call, so attribute changes take effect at the next
        // buffer. The old processor is disposed before its replacement is built and configured.
        if(speedParam != lastSpeed || preservePitch != lastKeepPitch || activeProcessor == null) {
            if(activeProcessor != null) {
                activeProcessor.dispose();
            }
            logger.debug("Initializing speed processor with speed {}, keepPitch = {}", speedParam, preservePitch);
            activeProcessor = createProcessor(speedParam, preservePitch);
        }
        lastSpeed = speedParam;
        lastKeepPitch = preservePitch;

        MediaBuffer result = activeProcessor.process(buffer);
        if(result == null) {
            return null;
        }

        // buffers of a sink filter keep their timing, only the stream is replaced
        if(activeProcessor instanceof AudioSinkFilter) {
            MediaBufferBuilder builder = MediaBufferBuilder.from(result, MetadataMode.PROPAGATE);
            builder.setPts(result.getPts());
            builder.setDuration(result.getDuration());
            builder.setMetadata(Stream2.class, outStream);
            ChunkIndex chunkIndex = result.findMetadata(ChunkIndex.class);
            if(chunkIndex != null) {
                builder.setMetadata(ChunkIndex.class, chunkIndex);
            }
            return builder.build();
        } else {
            // Dividing the result's pts by speed maps it from source time to playback time.
            // Example: speed 2 and a result pts of 1 s give 0.5 s, converted to outStream's time
            // base.
            try {
                AudioStream resultStream = (AudioStream) result.getMetadata(Stream2.class);
                TimeValue pts = result.getPts().scale(1.0 / speedParam).convertTo(outStream.getTimeBase());
                logger.trace("Pts in {} -> out {}", buffer != null ? buffer.getPts() : null, pts);
                MediaBufferBuilder builder = MediaBufferBuilder.from(result, MetadataMode.PROPAGATE);
                builder.setPts(pts);
                builder.setDuration(result.getDuration());
                builder.setMetadata(Stream2.class, outStream);
                ChunkIndex chunkIndex = result.findMetadata(ChunkIndex.class);
                if(chunkIndex != null) {
                    builder.setMetadata(ChunkIndex.class, chunkIndex);
                }
                return builder.create();
            } finally {
                // The rebuilt buffer takes its metadata from result, whose reference is dropped
                // here on both the normal and the exception path.
                result.release();
            }
        }
    }

    /**
     * Configures the new processor on inStream, so configure must have run before the first
     * process call.
     */
    private BaseFilter createProcessor(float speed, boolean keepPitch) {
        BaseFilter processor = null;

        if(keepPitch && (speed >= MIN_SPEED && speed <= MAX_SPEED)) {
            processor = de.lanteno.ffmpeg.encoder.Filters.tempo(speed);
        } else {
            if(keepPitch) {
                logger.warn("speed {} out of range for keepPitch, falling back to resampling", speed);
            }
            AudioResampler resampler = new AudioResampler();
            int inSampleRate = inStream.getSampleRate();
            // The resampled samples are labelled with outStream, which keeps the input rate, so
            // fewer samples play in less time. Example: 44100 Hz at speed 2 gives 22050 Hz, and at
            // 1.5 gives 29400 Hz.
            int outSampleRate = DoubleMath.roundToInt(inSampleRate / speed, RoundingMode.HALF_UP);
            logger.debug("speed set to {}, target sample rate set to {}", speed, outSampleRate);

            // Only the sample format and target rate are set on the resampler.
            resampler.getSampleFormat().setValue(inStream.getSampleFormat());
            resampler.getTargetSampleRate().setValue(outSampleRate);
            processor = resampler;
        }

        processor.configure(inStream);

        return processor;
    }

    @Override
    public void reset() {
        if(activeProcessor != null) {
            activeProcessor.reset();
        }
    }

    @Override
    public void dispose() {
        if(activeProcessor != null) {
            activeProcessor.dispose();
        }
    }

    private boolean usesPitchPreservation() {
        if(activeProcessor instanceof SpeedFilter) {
            return ((SpeedFilter) activeProcessor).usesPitchPreservation();
        }
        return false;
    }
}
