/*
 * Shifts every buffer's presentation time, and the decode times in its packet metadata, by one
 * tick offset fixed in configure. configure must run first: it fills missing start times, computes
 * the offset from the in and out start times in the stream's timebase, and builds the output
 * stream with the out start time. process then rewrites the PTS, rebuilds Sample and
 * FrameParameters metadata with the new times, and attaches the output stream. Decode times are
 * shifted once and afterwards continued from each packet's duration, using state kept across
 * calls.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.container.impl.BaseStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.container.impl.StreamBuilderFactory;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Corrects the timestamps in a track by applying a constant offset all timestamps starting from {@link #inStartTime}
 * so that {@code inStartTime.convert(timebase)} = {@code outStartTime}. The actual value set on {@link #dtsOffset} is
 * added to the DTS.
 */
public class TimestampCorrectionFilter extends BaseFilter
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private Attribute2<TimeValue> inStartTime = AttributeFactory
        .create("inStartTime", null, false, TimeValue.class, this);
    private Attribute2<TimeValue> outStartTime = AttributeFactory
        .create("outStartTime", null, false, TimeValue.class, this);
    private Attribute2<Long> dtsOffset = AttributeFactory.create("dtsOffset", 0L, false, Long.class, this);

    /**
     * The output stream built by configure, attached to every processed buffer.
     */
    private Stream2 stream;
    /**
     * Ticks of the stream timebase added to every finite PTS and to the first DTS.
     */
    private long ptsOffset;
    /**
     * The next DTS to hand out, which is the previous DTS plus that packet's duration; it stays
     * null until the first packet.
     */
    private TimeValue lastDts;

    public Attribute2<TimeValue> getInStartTime()
    {
        return inStartTime;
    }

    public Attribute2<TimeValue> getOutStartTime()
    {
        return outStartTime;
    }

    public Attribute2<Long> getDtsOffset()
    {
        return dtsOffset;
    }

    @Override
    public StageResult configure(Stream2 stream)
    {
        final TimeValue duration = stream.getDuration();
        // A missing start time falls back to the stream duration; when both are unset they are
        // equal and the offset is 0.
        if (inStartTime.getValue() == null)
        {
            inStartTime.setValue(duration);
        }
        if (outStartTime.getValue() == null)
        {
            outStartTime.setValue(duration);
        }

        final BaseStreamBuilder<?> streamBuilder = StreamBuilderFactory.createBuilder(stream);
        // Both start times are taken in the input stream's timebase, so their tick difference is a
        // valid offset. For example, at 1/90000 an in time of 10 s and an out time of 0 s give
        // 900000 and 0 ticks, so ptsOffset is -900000.
        long correctedStart = inStartTime.getValue().convertTo(stream.getTimeBase())
            .ticks;
        final TimeValue outTime = outStartTime.getValue().convertTo(
            stream.getTimeBase());
        streamBuilder.setStartTime(outTime);
        ptsOffset = outTime.ticks - correctedStart;
        logger.debug("Initialized CorrectTimestampFilter with in/out start times {} -> {}", inStartTime.getValue(),
            outStartTime.getValue());
        logger.debug("Computed PTS offset {}", ptsOffset);

        this.stream = streamBuilder.build();
        return StageResult.of(this.stream, FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buf)
    {
        MediaBufferBuilder builder = MediaBufferBuilder.from(buf, MetadataMode.PROPAGATE);

        TimeValue pts = buf.getPts();
        // only correct defined pts
        if (pts.isFinite())
        {
            pts = pts.plus(ptsOffset);
        }
        if (logger.isTraceEnabled())
        {
            if (pts != buf.getPts())
            {
                logger.trace("Correcting pts {} -> {}", buf.getPts(), pts);
            }
        }
        builder.setPts(pts);
        // Every buffer is tagged with the output stream from configure in place of the input's.
        builder.setMetadata(Stream2.class, stream);

        Sample sample = buf.findMetadata(Sample.class);
        if (sample != null)
        {
            // The packet metadata is copied, and only its DTS and PTS are replaced.
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.from(sample);

            TimeValue dts;
            // dtsOffset is added together with ptsOffset only on this first DTS, so it shifts the
            // whole DTS chain once.
            if (lastDts == null)
            {
                // the first dts is shifted, later ones follow from the previous packet's duration
                dts = sample.getDecodeTime().plus(ptsOffset + getDtsOffset().getValue());
            }
            else
            {
                // Later DTS values ignore the packet's own decode time. For example, a first
                // decode time of 900000 shifted by -900000 gives 0, and a duration of 3600 ticks
                // makes the next DTS 3600.
                dts = lastDts;
            }
            if (logger.isTraceEnabled())
            {
                if (dts != sample.getDecodeTime())
                {
                    logger.trace("Correcting dts {} -> {}", sample.getDecodeTime(), dts);
                }
            }
            packetBuilder.setDts(dts);
            packetBuilder.setPts(pts);

            // A non-finite or zero duration would make the next DTS non-finite or equal to this
            // one, so this case throws IllegalStateException.
            Preconditions.checkState(
                sample.getDurationValue().isFinite() && !sample.getDurationValue().equals(TimeValue.ZERO),
                "Packet with invalid or zero duration cannot be used to compute next dts");
            lastDts = dts.plus(sample.getDurationValue());
            builder.setMetadata(Sample.class, packetBuilder.build());
        }

        FrameParameters params = buf.findMetadata(FrameParameters.class);
        if (params != null)
        {
            // The frame parameters are rebuilt with the corrected PTS so that they agree with the
            // buffer.
            VideoFrameBuilder vfb = new VideoFrameBuilder();
            vfb.setFrame(params);
            vfb.setPts(pts);
            builder.setMetadata(FrameParameters.class, vfb.build());
        }

        // The protocol releases the input, so the output takes its own reference.
        return builder.create();
    }

    @Override
    public String toString()
    {
        // Attributes whose value is null are omitted.
        return MoreObjects.toStringHelper(this).add("inStartTime", inStartTime.getValue())
            .add("outStartTime", outStartTime.getValue())
            .add("dtsOffset", dtsOffset.getValue())
            .omitNullValues().toString();
    }
}
