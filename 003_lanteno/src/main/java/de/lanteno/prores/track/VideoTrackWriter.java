/*
 * Builds the video trak's box tree: an edit list, media header, handlers, data reference to this
 * file and empty sample tables. The sample tables are kept in fields because writeSample appends
 * to them, so buildBoxes must run before the first sample. Each packet goes to the shared mdat as
 * its own chunk, and the chunk offset, size and duration are added to stco, stsz and stts. The
 * base class's finish then reads the stts total to set the media, track and edit durations.
 */
package de.lanteno.prores.track;

import com.google.common.primitives.Ints;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.DINF;
import de.lanteno.media.isom.boxes.DREF;
import de.lanteno.media.isom.boxes.EDTS;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.EditListEntry;
import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.HandlerTypes;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MDHD;
import de.lanteno.media.isom.boxes.MDIA;
import de.lanteno.media.isom.boxes.MINF;
import de.lanteno.media.isom.boxes.STBL;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSD;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.isom.boxes.TREF;
import de.lanteno.media.isom.boxes.VMHD;
import de.lanteno.media.qt.boxes.ALIS;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes the encoded video track: one packet is one sample in its own chunk, described by the
 * track's codec FourCC (e.g. 'apcn' for ProRes 422).
 */
class VideoTrackWriter extends TrackWriter<VideoTrack> {

    /** Media timescale: ticks of the track's time base denominator. */
    private final TimeBase timeBase;

    private MDAT mediaData;
    private STTS timeToSample;
    private STSC sampleToChunk;
    private STSZ sampleSizes;
    private STCO chunkOffsets;

    VideoTrackWriter(int trackId, VideoTrack source, StreamSettings.StreamConfig context, IsomFile root) {
        super(trackId, source, context, root);
        // Only the denominator of the source time base is kept: a source time base of 1001/30000
        // gives a 1/30000 media timescale, so a 1001/30000 s frame becomes 1001 ticks.
        timeBase = TimeBase.of(1, source.getTimeBase().getIntDenominator());
    }

    @Override
    void buildBoxes() {
        // The file's mdat must already be in the tree; every sample of this track is appended to
        // it.
        mediaData = root.findBox(BoxMatchers.pathMatcher("mdat"));
        TKHD tkhd = trak.findFirst(BoxMatchers.pathMatcher("tkhd"));
        // 16.16 fixed point
        tkhd.setWidth(source.getWidth() << 16);
        tkhd.setHeight(source.getHeight() << 16);

        EDTS edts = new EDTS(root);
        ELST elst = new ELST(root);
        // The single edit plays the media at normal rate; its segment duration stays unset here
        // until finish converts the stts total to the movie timescale.
        EditListEntry entry = new EditListEntry();
        entry.setMediaRateInteger((short) 1);
        elst.setEntries(new EditListEntry[] {entry});
        edts.addChild(elst);
        trak.addChild(edts);

        MDIA mdia = new MDIA(root);
        MDHD mdhd = new MDHD(root);
        long now = BoxUtils.toMacTime(new Date());
        mdhd.setCreationTime(now);
        mdhd.setModificationTime(now);
        // The same timescale as the stts ticks, which finish relies on when it copies the stts
        // total into mdhd.
        mdhd.setTimescale(timeBase.getIntDenominator());
        mdia.addChild(mdhd);
        mdia.addChild(handler(HandlerTypes.VIDEO, "Video Handler"));

        MINF minf = new MINF(root);
        VMHD vmhd = new VMHD(root);
        vmhd.setFlags(1);
        // copy
        vmhd.setGraphicsMode((short) 0x40);
        vmhd.setOpColor(new short[] {(short) 0x8000, (short) 0x8000, (short) 0x8000});
        minf.addChild(vmhd);
        minf.addChild(handler(HandlerTypes.ALIAS, "Data Handler"));
        DINF dinf = new DINF(root);
        DREF dref = new DREF(root);
        ALIS alis = new ALIS(root);
        // the media data is in this file
        alis.setFlags(1);
        dref.addChild(alis);
        dinf.addChild(dref);
        minf.addChild(dinf);

        STBL stbl = new STBL(root);
        STSD stsd = new STSD(root);
        // The sample description carries the source's FourCC; data reference index 1 points at the
        // single ALIS entry added above.
        VideoSampleEntry sampleEntry = new VideoSampleEntry(root, source.getFourCC());
        sampleEntry.setDataReferenceIndex((short) 1);
        sampleEntry.setWidth((short) source.getWidth());
        sampleEntry.setHeight((short) source.getHeight());
        // 72 dpi in 16.16
        sampleEntry.setHorizResolution(72 << 16);
        sampleEntry.setVertResolution(72 << 16);
        sampleEntry.setFrameCount((short) 1);
        sampleEntry.setCompressorName(ProResMuxerSink.CODEC_NAME);
        sampleEntry.setDepth((short) 24);
        sampleEntry.setColorTableId((short) -1);
        stsd.addChild(sampleEntry);
        stbl.addChild(stsd);
        timeToSample = new STTS(root);
        stbl.addChild(timeToSample);
        sampleToChunk = new STSC(root);
        stbl.addChild(sampleToChunk);
        sampleSizes = new STSZ(root);
        stbl.addChild(sampleSizes);
        chunkOffsets = new STCO(root);
        stbl.addChild(chunkOffsets);
        minf.addChild(stbl);
        mdia.addChild(minf);
        trak.addChild(mdia);
    }

    private HDLR handler(int type, String name) {
        HDLR hdlr = new HDLR(root);
        hdlr.setHandlerType(type);
        hdlr.setName(name.getBytes(StandardCharsets.US_ASCII));
        return hdlr;
    }

    /**
     * Makes the timecode track this video's timecode reference ('tref'/'tmcd').
     */
    void createTref(TimecodeTrackWriter timecodeTrack) {
        TREF tref = new TREF(root);
        TREF.TMCD tmcd = new TREF.TMCD(root);
        // The reference is by track id, so the timecode writer's id must be the one used for its
        // own tkhd.
        tmcd.setTimecodes(new int[] {timecodeTrack.trackId});
        tref.addChild(tmcd);
        trak.addChild(tref);
    }

    @Override
    void writeSample(MediaBuffer sample) {
        // The end-of-stream marker carries no media and adds no sample or table entry.
        if (FlowControl.isEos(sample)) {
            return;
        }
        int size = sample.getBuffer(0).remaining();
        MDAT.Chunk chunk = mediaData.newChunk();
        // The offset is reported through the listener, so stco gets one entry per chunk and thus
        // one per sample.
        chunk.setListener(chunkOffsets::addChunkOffset);
        chunk.add(sample);
        chunk.close();
        // Each chunk holds exactly the one sample just added, matching one chunk per packet.
        sampleToChunk.addChunk(1, 1);
        sampleSizes.addEntrySize(size);
        // The packet duration is converted to media ticks; at a timescale of 25, a 1/25 s frame is
        // 1 tick. Ints.checkedCast throws if the ticks exceed the int range.
        timeToSample.addSample(Ints.checkedCast(RationalTime.of(sample.getDuration()).convertTo(timeBase).ticks));
    }

    @Override
    RationalTime getDuration() {
        // Before buildBoxes has run there is no stts, and the duration is zero.
        return RationalTime.of(timeToSample == null ? 0 : timeToSample.getDuration(), timeBase);
    }
}
