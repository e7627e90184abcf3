package de.lanteno.prores.track;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.MDHD;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.isom.boxes.TRAK;

import java.util.Date;

/**
 * One trak of the movie ProResMuxerSink writes: the constructor adds the track header, buildBoxes
 * the media boxes, writeSample fills the sample tables, and finish sets the durations from them.
 */
abstract class TrackWriter<T extends Track> {

    final int trackId;
    final T source;
    final StreamSettings.StreamConfig context;
    final IsomFile root;
    final TRAK trak;
    boolean closed;

    TrackWriter(int trackId, T source, StreamSettings.StreamConfig context, IsomFile root) {
        this.trackId = trackId;
        this.source = source;
        this.context = context;
        this.root = root;
        trak = new TRAK(root);
        TKHD tkhd = new TKHD(root);
        // enabled, in movie, in preview
        tkhd.setFlags(0x7);
        tkhd.setTrackId(trackId);
        long now = BoxUtils.toMacTime(new Date());
        tkhd.setCreationTime(now);
        tkhd.setModificationTime(now);
        tkhd.setMatrix(ProResMuxerSink.IDENTITY_MATRIX);
        trak.addChild(tkhd);
    }

    TRAK getTrak() {
        return trak;
    }

    abstract void buildBoxes();

    /**
     * A track without streamed samples (the timecode track) writes its own and ignores these.
     */
    void writeSample(MediaBuffer sample) {
    }

    abstract RationalTime getDuration();

    void flush() {
        // nothing buffered by default
    }

    /**
     * The media duration is the stts total in the media timescale; track header and edit use the
     * movie timescale.
     */
    void finish() {
        STTS stts = trak.findFirst(BoxMatchers.pathMatcher("stts"));
        MDHD mdhd = trak.findFirst(BoxMatchers.pathMatcher("mdhd"));
        MVHD mvhd = root.findBox(BoxMatchers.pathMatcher("mvhd"));
        if (stts != null && mdhd != null) {
            mdhd.setDuration(stts.getDuration());
            long movieDuration = RationalTime.of(stts.getDuration(), TimeBase.of(1, mdhd.getTimescale()))
                    .convertTo(TimeBase.of(1, mvhd.getTimescale())).ticks;
            TKHD tkhd = trak.findFirst(BoxMatchers.pathMatcher("tkhd"));
            tkhd.setDuration(movieDuration);
            ELST elst = trak.findFirst(BoxMatchers.pathMatcher("elst"));
            if (elst != null) {
                elst.getEntries()[0].setSegmentDuration(movieDuration);
            }
        }
        closed = true;
    }
}
