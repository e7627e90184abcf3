/*
 * Shifts media timestamps so that a chosen input start time lands on a chosen output start time.
 * configure must run first: it converts both times to the stream's time base, stores their
 * difference in ptsOffset and builds the output stream description with the output start time.
 * process then adds ptsOffset to each valid PTS, rewrites Sample metadata with a DTS chain kept in
 * lastDts, and stamps the new PTS on FrameParameters metadata. lastDts carries over between calls,
 * so each DTS depends on the buffers processed before it.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.BaseStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.StreamBuilderFactory;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.time.TimeValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectTimestampFilter extends BaseFilter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Attribute2<TimeValue> inStartTime = AttributeFactory.create("inStartTime", null, false, TimeValue.class, this);
    private Attribute2<TimeValue> outStartTime = AttributeFactory.create("outStartTime", null, false, TimeValue.class, this);
    /**
     * Added to ptsOffset for the first Sample's DTS only; later DTS values inherit it through the
     * chain.
     */
    private Attribute2<Long> dtsOffset = AttributeFactory.create("dtsOffset", 0L, false, Long.class, this);

    private Stream2 transformedPacket;
    /**
     * The output start minus the input start, in the stream's time base ticks; set by configure
     * and added to every valid PTS.
     */
    private long ptsOffset;
    private TimeValue lastDts;

    public Attribute2<TimeValue> getInStartTime() {
        return inStartTime;
    }

    public Attribute2<TimeValue> getOutStartTime() {
        return outStartTime;
    }

    public Attribute2<Long> getDtsOffset() {
        return dtsOffset;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        TimeValue startTime = stream.getDuration();
        // When neither start time is set, both default to the same value, which makes ptsOffset 0.
        if (inStartTime.getValue() == null) {
            inStartTime.setValue(startTime);
        }
        if (outStartTime.getValue() == null) {
            outStartTime.setValue(startTime);
        }
        BaseStreamBuilder builder = StreamBuilderFactory.createBuilder(stream);
        // Both times are converted with stream.getTimeBase() before subtracting, so the offset is
        // in the stream's own ticks.
        long in = inStartTime.getValue().convertTo(stream.getTimeBase()).ticks;
        TimeValue out = outStartTime.getValue().convertTo(stream.getTimeBase());
        builder.setStartTime(out);
        // Example: out 2000 ticks and in 500 give an offset of 1500, so a PTS of 600 becomes 2100.
        ptsOffset = out.ticks - in;
        logger.debug("Initialized CorrectTimestampFilter with in/out start times {} -> {}", inStartTime.getValue(), outStartTime.getValue());
        logger.debug("Computed PTS offset {}", ptsOffset);
        transformedPacket = builder.build();
        return StageResult.of(transformedPacket, FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {
        MediaBufferBuilder outBuilder = MediaBufferBuilder.from(input, MetadataMode.PROPAGATE);
        TimeValue pts = input.getPts();
        // Invalid PTS values pass through unchanged.
        if (pts.isValid()) {
            pts = pts.plus(ptsOffset);
        }
        if (logger.isTraceEnabled() && pts != input.getPts()) {
            logger.trace("Correcting pts {} -> {}", input.getPts(), pts);
        }
        outBuilder.setPts(pts);
        // Attaches the stream built in configure, so configure has to be called before process.
        outBuilder.setMetadata(Stream2.class, transformedPacket);

        Sample sample = input.findMetadata(Sample.class);
        if (sample != null) {
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.from(sample);
            TimeValue dts;
            // Only the first packet carrying a Sample gets its DTS from its own decode time, plus
            // ptsOffset and dtsOffset. Later packets ignore their own decode time and chain from
            // lastDts.
            if (lastDts == null) {
                dts = sample.getDecodeTime().plus(ptsOffset + getDtsOffset().getValue());
            }
            else {
                dts = lastDts;
            }
            if (logger.isTraceEnabled() && dts != sample.getDecodeTime()) {
                logger.trace("Correcting dts {} -> {}", sample.getDecodeTime(), dts);
            }
            packetBuilder.setDts(dts);
            packetBuilder.setPts(pts);
            // Rejects indefinite or zero durations with IllegalStateException, since either would
            // leave no usable next DTS.
            Preconditions.checkState(!sample.getDurationValue().isIndefinite() && !sample.getDurationValue().equals(TimeValue.ZERO),
                    "Packet with invalid or zero duration cannot be used to compute next dts");
            // Example: a decode time of 100 with offsets 1500 and 0 gives DTS 1600; a duration of
            // 40 then makes the next packet's DTS 1640.
            lastDts = sample.getDurationValue().plus(dts);
            outBuilder.setMetadata(Sample.class, packetBuilder.build());
        }
        FrameParameters video = input.findMetadata(FrameParameters.class);
        if (video != null) {
            VideoFrameBuilder videoBuilder = new VideoFrameBuilder();
            videoBuilder.setFrame(video);
            // The video frame parameters receive the same corrected PTS as the buffer.
            videoBuilder.setPts(pts);
            outBuilder.setMetadata(FrameParameters.class, videoBuilder.build());
        }
        return outBuilder.create();
    }

    @Override
    public String toString() {
        // omitNullValues drops start times that are still unset before configure.
        return MoreObjects.toStringHelper(this).add("inStartTime", inStartTime.getValue()).add("outStartTime", outStartTime.getValue())
                .add("dtsOffset", dtsOffset.getValue()).omitNullValues().toString();
    }
}
