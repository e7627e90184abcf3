package de.lanteno.media.av.audiomapping;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.g.builder.BuilderFactory2;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.g.builder.StreamBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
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

    private Attribute2<Timestamp2> inStartTime = AttributeFactory
        .create("inStartTime", null, false, Timestamp2.class, this);
    private Attribute2<Timestamp2> outStartTime = AttributeFactory
        .create("outStartTime", null, false, Timestamp2.class, this);
    private Attribute2<Long> dtsOffset = AttributeFactory.create("dtsOffset", 0L, false, Long.class, this);

    private MediaTrack stream;
    private long ptsOffset;
    private Timestamp2 lastDts;
    private boolean firstPacket = true;

    public Attribute2<Timestamp2> getInStartTime()
    {
        return inStartTime;
    }

    public Attribute2<Timestamp2> getOutStartTime()
    {
        return outStartTime;
    }

    public Attribute2<Long> getDtsOffset()
    {
        return dtsOffset;
    }

    /**
     * Unset start times both default to the track duration, which gives a PTS offset of zero.
     */
    @Override
    public FilterResult configure(MediaTrack stream)
    {
        final Timestamp2 duration = stream.getDuration();
        if (inStartTime.getValue() == null)
        {
            inStartTime.setValue(duration);
        }
        if (outStartTime.getValue() == null)
        {
            outStartTime.setValue(duration);
        }

        final StreamBuilder streamBuilder = BuilderFactory2.streamBuilder(stream);
        long correctedStart = inStartTime.getValue().convert(stream.getMetadata())
            .ticks;
        final Timestamp2 outTime = outStartTime.getValue().convert(
            stream.getMetadata());
        streamBuilder.setStartTime(outTime);
        // Offset in ticks of the track's timebase. Example: in start 100 ticks, out start 250
        // ticks gives +150 on every defined PTS.
        ptsOffset = outTime.ticks - correctedStart;
        logger.debug("Initialized CorrectTimestampFilter with in/out start times {} -> {}", inStartTime.getValue(),
            outStartTime.getValue());
        logger.debug("Computed PTS offset {}", ptsOffset);

        this.stream = streamBuilder.build();
        return FilterResult.withStream(this.stream, FilterAction.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buf)
    {
        MediaBufferBuilder builder = MediaBufferBuilder.of(buf, MetadataMode.PROPAGATE);

        Timestamp2 pts = buf.getPts();
        // only correct defined pts
        if (pts.isDefined())
        {
            pts = pts.addTicks(ptsOffset);
        }
        if (logger.isTraceEnabled())
        {
            if (pts != buf.getPts())
            {
                logger.trace("Correcting pts {} -> {}", buf.getPts(), pts);
            }
        }
        builder.setPts(pts);
        // Downstream sees the stream built in configure, with its new start time.
        builder.setMetadata(MediaTrack.class, stream);

        Sample sample = buf.getIfPresent(Sample.class);
        if (sample != null)
        {
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.from(sample);

            Timestamp2 dts;
            if (firstPacket)
            {
                // the first dts is shifted, later ones follow from the previous packet's duration
                dts = sample.getDts().addTicks(ptsOffset + getDtsOffset().getValue());
            }
            else
            {
                // After the first packet the input DTS is ignored. Each DTS is the previous
                // corrected DTS plus that packet's duration.
                dts = lastDts;
            }
            if (logger.isTraceEnabled())
            {
                if (dts != sample.getDts())
                {
                    logger.trace("Correcting dts {} -> {}", sample.getDts(), dts);
                }
            }
            packetBuilder.setDts(dts);
            packetBuilder.setPts(pts);

            // A zero or maximum duration cannot advance the next DTS, so processing stops here.
            Preconditions.checkState(
                !sample.getDuration().isMaxValue() && !sample.getDuration().equals(Timestamp2.ZERO),
                "Packet with invalid or zero duration cannot be used to compute next dts");
            lastDts = sample.getDuration().plus(dts);
            builder.setMetadata(Sample.class, packetBuilder.build());
        }

        FrameParams params = buf.getIfPresent(FrameParams.class);
        if (params != null)
        {
            VideoFrameBuilder vfb = new VideoFrameBuilder();
            vfb.from(params);
            vfb.setPts(pts);
            builder.setMetadata(FrameParams.class, vfb.build());
        }

        // Cleared after the first buffer of any kind, whether or not it carried a Sample.
        firstPacket = false;
        return builder.build();
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("inStartTime", inStartTime.getValue())
            .add("outStartTime", outStartTime.getValue())
            .add("dtsOffset", dtsOffset.getValue())
            .omitNullValues().toString();
    }
}
