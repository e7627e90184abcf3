/*
 * Extends an audio stream with generated buffers so that it covers the span from the startTime
 * attribute to the endTime attribute. configure compares those bounds with the input track's
 * timing, works out the padding needed at each end and builds the output track. It must run before
 * process2, because process2 depends on the fields configure sets. process2 emits the start
 * padding first, relays input frames one call late with fresh metadata, and emits the end padding
 * when flushed with null. Both paths share nextPts, which must equal each incoming frame's pts, so
 * input has to arrive in order and without gaps.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPadder extends BaseFilter {
    private final Attribute2<RationalTime> startTime;
    private final Attribute2<RationalTime> endTime;
    private final Attribute2<Allocator> allocator;
    private Picture stream;
    private Picture outputStream;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private boolean startPending;
    /**
     * Input frame held back by one call; it is emitted on the next call or on the flush.
     */
    private MediaBuffer pendingSample;
    private boolean endPending;
    /**
     * Timestamp the next emitted buffer must start at; every padding buffer and every relayed
     * frame advances it.
     */
    private RationalTime nextPts = RationalTime.ZERO;
    private RationalTime endPadding = RationalTime.ZERO;
    private RationalTime startPadding = RationalTime.ZERO;

    /**
     * With the defaults, positive infinity for the start and negative infinity for the end, no
     * padding is added at either side: no track time is after positive infinity, and negative
     * infinity is after no end.
     */
    public AudioPadder() {this.startTime = Attributes2.create("startTime", RationalTime.POS_INFINITY, false, RationalTime.class, this);
        this.endTime = Attributes2.create("endTime", RationalTime.NEG_INFINITY, false, RationalTime.class, this);
        this.allocator = Attributes2.create("allocator", Allocator.instance, false, Allocator.class,this);
    }
    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public Decision configure(Track stream) {
        Preconditions.checkNotNull(startTime.getValue(), "startTime is null");
        Preconditions.checkNotNull(endTime.getValue(), "endTime is null");
        logger.debug("Padding audio from {} - {}", startTime.getValue(), endTime.getValue());
        this.stream = (Picture) stream;
        AudioStreamBuilder builder = new AudioStreamBuilder().copyFromStream(this.stream);
        // Start from the input track's getDurationPts value; if it lies after startTime, the gap
        // back to startTime becomes start padding and the output begins at startTime.
        nextPts = this.stream.getDurationPts();
        if (nextPts.isAfter(startTime.getValue())) {
            // The padding is rescaled to the sample rate, so createPaddingSample reads its ticks
            // as a sample count.
            startPadding = nextPts.minus(startTime.getValue()).rescale(this.stream.getSampleRate());
            startPending = true;
            nextPts = startTime.getValue().convertTo(this.stream.getTimeBase());
            builder.setStartTime(nextPts);
        }
        if (this.stream.getStartPts() != null) {
            // The input ends at its getDurationPts value plus its start pts. An endTime after that
            // end moves the end out to endTime and records the gap as end padding.
            RationalTime duration = this.stream.getStartPts().convertTo(this.stream.getTimeBase());
            RationalTime end = this.stream.getDurationPts().plus(duration);
            if (endTime.getValue().isAfter(end)) {
                endPadding = endTime.getValue().minus(end).rescale(this.stream.getSampleRate());
                end = endTime.getValue();
                endPending = true;
            }
            // Output duration runs from nextPts to the end, and is clamped to zero when the end is
            // not after nextPts.
            if (end.isAfter(nextPts)) {
                builder.setDuration(end.minus(nextPts).convertTo(this.stream.getTimeBase()));
            } else {
                builder.setDuration(RationalTime.ZERO);
            }
        } else {
            // Without a start pts the input's end is unknown, so only the default endTime is
            // accepted; the check compares by reference.
            if (endTime.getValue() != RationalTime.NEG_INFINITY) {
                throw new IllegalStateException("can not handle endtime for stream with unknown duration.");
            }
        }
        this.outputStream = builder.buildAudioStream();

        return Decision.of(outputStream, Action.APPLY, Delivery.DELAY);

    }

    @Override
    public MediaBuffer process2(MediaBuffer frame) {
        // A null frame flushes: first the held frame, then on a later null call the end padding,
        // then null once both are spent.
        if (frame == null) {
            if (pendingSample != null) {
                try {
                    return trimSample(pendingSample);
                } finally {
                    pendingSample = null;
                }
            } else if (endPending) {
                this.endPending = false;
                return createPaddingSample(this.nextPts, this.endPadding);
            }
            return null;
        }
        // The first frame is held while the start padding goes out; from then on each call returns
        // the frame held before it, and the last one leaves through the flush branch above.
        // Without start padding, frames pass straight through.
        if (startPending) {
            pendingSample = frame;
            this.startPending = false;
            return createPaddingSample(this.nextPts, this.startPadding);
        } else if (pendingSample != null) {
            try {
                return trimSample(pendingSample);
            } finally {
                pendingSample = frame;
            }
        } else {
            return trimSample(frame);
        }
    }

    /**
     * The buffer takes its pts and duration from the arguments, and nextPts moves on by dur, so
     * the next frame is checked against the padded end.
     */
    private MediaBuffer createPaddingSample(RationalTime ts, RationalTime dur) {
        SampleFormat fmt = outputStream.getSampleFormat();
        if (fmt.isPlanar()) {
            throw new IllegalArgumentException("planar not supported");
        }
        // Size is bytes per sample times the channel layout's plane count times dur.ticks; for
        // 16-bit samples, 2 planes and 480 ticks that is 2 * 2 * 480 = 1920 bytes. bitsPerSample/8
        // is integer division.
        ByteBuffer buffer = allocator.getValue().allocate((int) (fmt.getBitsPerSample()/8 * outputStream.getChannelLayout().getPlaneCount()  * dur.ticks));
        if (fmt == SampleFormat.UNSIGNED_8_BIT) {
            throw new IllegalArgumentException("unsigned not supported");
        }
        MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffer);
        builder.setMetadata(Track.class, outputStream);
        builder.setPts(ts);
        builder.setDuration(dur);
        this.nextPts = this.nextPts.plus(dur);
        // Releasing the output returns the buffer to whichever allocator the attribute holds at
        // release time.
        builder.onRelease(() -> {getAllocator().getValue().release(buffer);});
        return builder.create();
    }

    private MediaBuffer trimSample(MediaBuffer packet) {
        RationalTime packetDuration = packet.getDuration();
        RationalTime packetPts = packet.getPts();
        // Each frame must start exactly where the last emitted buffer ended; any gap or overlap
        // fails with IllegalStateException.
        Preconditions.checkState(packetPts.equals(this.nextPts), "ptsse unequal %s - %s", packetPts, nextPts);
        nextPts = nextPts.plus(packetDuration);

        MediaBufferBuilder builder = MediaBufferBuilder.from(packet, MetadataMode.PROPAGATE);
        builder.setMetadata(Track.class, this.outputStream);
        builder.setPts(packetPts);
        // The pts is kept as it is, while the duration is converted to the input time base.
        builder.setDuration(packetDuration.convertTo(stream.getTimeBase()));
        // When present, Source and TimeBase2 metadata are rebuilt so that their duration and
        // sample count match the packet; numSamples takes the duration's ticks.
        Source source = packet.findMetadata(Source.class);
        if (source != null) {
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.copyFrom(source);
            packetBuilder.setDuration(packetDuration.convertTo(stream.getTimeBase()));
            builder.setMetadata(Source.class, packetBuilder.build());
        }

        TimeBase2 frame = packet.findMetadata(TimeBase2.class);
        if (frame != null) {
            AudioFrameBuilder audioFrameBuilder = new AudioFrameBuilder();
            audioFrameBuilder.copyFrom(frame);
            audioFrameBuilder.setNumSamples(packetDuration.ticks);
            builder.setMetadata(TimeBase2.class, audioFrameBuilder.build());
        }

        return builder.create();
    }

    public Attribute2<RationalTime> getStartTime() {
        return startTime;
    }

    public Attribute2<RationalTime> getEndTime() {
        return endTime;
    }

}
