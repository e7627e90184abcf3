/*
 * Trims a lossless audio stream to the range between startTime and endTime, dropping frames
 * outside it and cutting the sample buffers of frames that cross either boundary. configure checks
 * the codec, builds an output stream description with a clipped start and duration, and keeps the
 * input and output streams in fields. process then compares each frame with the bounds in ticks of
 * 1/sampleRate and either drops it, passes it whole with the output stream attached, or hands it
 * to trimPacket, which slices every buffer by byte counts from bytesForTicks. configure must run
 * first, since process reads stream.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.filter.FrameFilter.Decision;

import com.google.common.base.Preconditions;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeRangeFilter extends BaseFilter {
    
    /**
     * Both bounds default to the infinities, so an untouched filter keeps every frame.
     */
    private final Attribute2<RationalTime> startTime;
    private final Attribute2<RationalTime> endTime;
    
    /**
     * The input stream cast to Picture; its sample rate sets the tick unit for all comparisons,
     * and its codec and layout feed bytesForTicks.
     */
    private Picture stream;
    /**
     * Stays null when configure ignores the stream; process then passes frames through retained.
     */
    private Picture outputStream;
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    public TimeRangeFilter() {
        startTime = Attributes2.create("startTime", RationalTime.NEG_INFINITY, false, RationalTime.class, this);
        endTime = Attributes2.create("endTime", RationalTime.POS_INFINITY, false, RationalTime.class, this);
    }
    
    @Override
    public Decision configure(Track track) {
        // Null bounds are rejected here with NullPointerException before any stream is touched.
        Preconditions.checkNotNull(startTime.getValue(), "startTime is null");
        Preconditions.checkNotNull(endTime.getValue(), "endTime is null");
        
        logger.debug("Discarding audio from {} - {}", startTime.getValue(), endTime.getValue());
        
        stream = (Picture) track;
        
        // Only lossless codecs are handled; any other codec, or none, yields IGNORE and leaves
        // outputStream null.
        if (stream.getCodec() == null || !stream.getCodec().isLossless()) {
            return Decision.of(Action.IGNORE);
        }
        
        AudioStreamBuilder builder = new AudioStreamBuilder().copyFromStream(stream);
        
        // start begins as the stream's getDurationPts value and moves up to startTime, converted
        // to the stream's time base, when that is later; only then is a start time set on the
        // builder.
        RationalTime start = stream.getDurationPts();
        if (start.isBefore(startTime.getValue())) {
            start = startTime.getValue().convertTo(stream.getTimeBase());
            builder.setStartTime(start);
        }
        
        // Without a start pts, the duration copied from the input stream is kept. Otherwise end is
        // the duration pts plus the start pts, lowered to endTime if that is earlier, and the
        // output duration is end minus start, or zero when the range is empty; for example, start
        // 10 s and end 4 s give zero.
        if (stream.getStartPts() != null) {
            RationalTime trackDuration = stream.getStartPts().convertTo(stream.getTimeBase());
            RationalTime end = stream.getDurationPts().plus(trackDuration);

            if (endTime.getValue().isBefore(end)) {
                end = endTime.getValue();
            }
            
            if (end.isAfter(start)) {
                builder.setDuration(end.minus(start).convertTo(stream.getTimeBase()));
            } else {
                builder.setDuration(RationalTime.ZERO);
            }
        }
        
        outputStream = builder.buildAudioStream();

        // The new stream description is returned with DELAY delivery.
        return Decision.of(outputStream, Action.APPLY, Delivery.DELAY);
    }
    
    @Override
    public MediaBuffer process(MediaBuffer frame) {
        // The end-of-stream null produces no output; nothing is held back to flush.
        if (frame == null) {
            return null;
        } else if (outputStream == null) {
            return frame.retain();
        }
        
        // Example at 48000 Hz with startTime 1 s and endTime 2 s: start is 48000 ticks and stop is
        // 96000.
        RationalTime pts = RationalTime.of(frame.getPts()).convertTo(TimeBase.of(1L, stream.getSampleRate()));
        RationalTime end = pts;
        // A frame without a duration has end equal to pts, so it is either dropped or passed
        // whole; only frames with a duration reach trimPacket.
        RationalTime duration = frame.getDuration() != null ? RationalTime.of(frame.getDuration()) : null;
        if (duration != null) {
            end = pts.plus(duration);
        }
        RationalTime start = startTime.getValue().convertTo(TimeBase.of(1L, stream.getSampleRate()));
        RationalTime stop = endTime.getValue().convertTo(TimeBase.of(1L, stream.getSampleRate()));
        
        // Dropped when it ends before start, ends at start having begun before it, or begins at
        // or after stop, so a frame starting exactly at stop is dropped.
        if (end.isBefore(start) || (pts.isBefore(start) && !end.isAfter(start)) || !pts.isBefore(stop)) {
            logger.trace("Dropping packet out of range with pts {}, duration {}", pts, duration);
            return null;
        } else if (pts.isBefore(start) || end.isAfter(stop)) {
            // we need to cut off some samples at the beginning / end of this packet
            RationalTime start2 = pts;
            // Continuing the example, a frame at 47000 lasting 2000 ticks ends at 49000 and gets
            // start2 48000 and stop2 1000; one at 95000 lasting 2000 keeps start2 95000 and gets
            // stop2 96000 minus 95000, which is 1000. stop2 is a length, not an end time.
            RationalTime stop2 = duration;
            if (pts.isBefore(start) && end.isAfter(start)) {
                start2 = start;
                stop2 = end.minus(start);
            }
            if (pts.isBefore(stop) && !end.isBefore(stop)) {
                stop2 = stop.minus(start2);
            }
            logger.trace("Emitting trimmed packet with pts {}, duration {}", start2, stop2);
            return trimPacket(frame, start2, stop2);
        } else {
            logger.trace("Emitting full packet with pts {}, duration {}", pts, duration);
            // A frame wholly inside the range keeps its timing; only its Track metadata switches
            // to the output stream, and TimeBase2 and Source metadata are copied when present.
            MediaBufferBuilder builder = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
            builder.setPts(frame.getPts());
            builder.setDuration(frame.getDuration());
            builder.setMetadata(Track.class, outputStream);
            TimeBase2 timeBase2 = frame.findMetadata(TimeBase2.class);
            if (timeBase2 != null) {
                builder.setMetadata(TimeBase2.class, timeBase2);
            }
            Source source = frame.findMetadata(Source.class);
            if (source != null) {
                builder.setMetadata(Source.class, source);
            }
            return builder.create();
        }
    }
    
    public Attribute2<RationalTime> getStartTime() {
        return startTime;
    }
    
    public Attribute2<RationalTime> getEndTime() {
        return endTime;
    }
    
    MediaBuffer trimPacket(MediaBuffer frame, RationalTime start, RationalTime stop) {
        // The frame's own track supplies the sample rate for its pts, which may differ from that
        // of the configured stream.
        Picture framePicture = (Picture) frame.getMetadata(Track.class);
        
        TimeBase timebase = TimeBase.of(1L, stream.getSampleRate());
        RationalTime startTicks = start.convertTo(timebase);
        RationalTime stopTicks = stop.convertTo(timebase);
        RationalTime pts = RationalTime.of(frame.getPts()).convertTo(TimeBase.of(1L, framePicture.getSampleRate()));
        
        long skipBytes = 0;
        // Only a positive skip moves the data start, e.g. 100 ticks of one 24-bit PCM plane skip
        // 300 bytes.
        RationalTime skip = startTicks.minus(pts).convertTo(timebase);
        // In the first trimming example the skip is 48000 minus 47000, 1000 ticks; in the second
        // it is zero, so data is cut only at the end.
        if (skip.isAfter(RationalTime.ZERO)) {
            skipBytes = bytesForTicks(skip.ticks);
        }
        
        MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(frame);
        builder.setMetadata(Track.class, outputStream);
        
        // The new pts and duration are the tick values converted to the output stream's time base.
        RationalTime newPts = startTicks.convertTo(outputStream.getTimeBase());
        builder.setPts(newPts);
        RationalTime newDuration = stopTicks.convertTo(outputStream.getTimeBase());
        builder.setDuration(newDuration);
        
        // Source and TimeBase2 metadata are rebuilt so their pts, duration and sample count match
        // the trimmed data.
        Source source = frame.findMetadata(Source.class);
        if (source != null) {
            PacketBuilder packet = new PacketBuilder();
            packet.copyFrom(source);
            packet.setPts(newPts);
            packet.setDuration(newDuration);
            builder.setMetadata(Source.class, packet.build());
        }
        
        TimeBase2 timeBase2 = frame.findMetadata(TimeBase2.class);
        if (timeBase2 != null) {
            AudioFrameBuilder audio = new AudioFrameBuilder();
            audio.copyFrom(timeBase2);
            audio.setNumSamples(stopTicks.ticks);
            builder.setMetadata(TimeBase2.class, audio.build());
        }
        
        // ByteBuffer.slice shares the frame's memory, so the frame gets one more reference, which
        // the lambda given to setFlags releases.
        frame.retain();
        builder.setFlags(() -> frame.release());
        
        ByteBuffer[] buffers = frame.getBuffers();
        ByteBuffer[] buffers1 = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer buffer = buffers[i];
            // Setting the position changes the input buffer itself, and the slice then starts at
            // the skip. Every buffer gets the same skip and limit; for example, 1000 ticks of
            // interleaved stereo 24-bit PCM give a limit of 6000 bytes.
            buffer.position((int) skipBytes);
            buffers1[i] = buffer.slice();
            
            int zero = 0;
            int limit = (int) bytesForTicks(stopTicks.ticks);
            buffers1[i].limit(limit);
        }
        builder.setBuffers(buffers1);
        return builder.create();
    }

    /**
     * Bytes of one buffer for the given ticks. 24-bit PCM takes 3 bytes per tick, times the plane
     * count when interleaved and once per buffer when planar. Example: 500 ticks interleaved with
     * 2 planes give 3000 bytes. Other codecs use AudioFrames.bytesForFrames.
     */
    private long bytesForTicks(long ticks) {
        if (stream.getCodec() == AudioCodec.PCM_S24_LE || stream.getCodec() == AudioCodec.PCM_S24_BE) {
            return (int) ticks * 3 * (stream.getSampleFormat().isPlanar() ? 1 : stream.getChannelLayout().getPlaneCount());
        }
        return AudioFrames.bytesForFrames(ticks, stream);
    }
}
