package de.lanteno.media.components.options;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.PacketBuilder;

/**
 * A filter that affects DTS/PTS timestamps.
 * If the DTS of the first frame is below ZERO, the DTS of all frames is shifted by it.
 *
 */
public class TimestampNormalizer extends BaseFilter {
    
    /** Internal storage for stream info which gets set in {@link #setInMediaTrack(MediaTrack)}. */
    public VideoTrack outputStream;

    /**
     * DTS ticks used for shifting the timestamps.
     */
    private long startPts = 0;
    
    /**
     * This state is never reset, so an instance serves exactly one stream from its first buffer.
     */
    private boolean firstFrame = true;
    
    @Override
    public FilterResult setInMediaTrack(MediaTrack inMediaTrack) {
        FrameContextBuilder builder = new FrameContextBuilder();
        builder.from(inMediaTrack);
        this.outputStream = builder.build();
        
        return FilterResult.of(outputStream, FilterAction.APPLY); 
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        Sample sampleInfo = buffer.get(Sample.class);
        // Only the first buffer decides the shift. Later negative DTS values leave it unchanged.
        if (firstFrame) {
            if (sampleInfo.getDts().isValid() && sampleInfo.getDts().isBefore(Timestamp2.ZERO)) {
                // The stored value is negative and is subtracted from every DTS. For example, a
                // first DTS of -2 ticks moves -2 to 0 and -1 to 1.
                startPts = sampleInfo.getDts().ticks;
            }
            firstFrame = false; 
        }
        Timestamp2 pts = sampleInfo.getPts();
        Timestamp2 dts = sampleInfo.getDts().subtractTicks(startPts);
        // An undefined PTS falls back to the shifted DTS. A defined PTS is never shifted.
        if (!pts.isDefined()) {
            pts = dts;
        }
        PacketBuilder builder2 = new PacketBuilder();
        builder2.from(sampleInfo);
        builder2.setDts(dts);
        builder2.setPts(pts);
        
        // create a copy and set some data
        MediaBufferBuilder builder = MediaBufferBuilder.propagating(buffer);
        builder.setMetadata(Sample.class, builder2.build());
        builder.setMetadata(MediaTrack.class, outputStream);
        return builder.build();
    }
    
    @Override
    public String toString() {
        return "PTS/DTSNormalizer";
    }
}
