/*
 * Builds and fills a QuickTime timecode track holding one sample. The constructor only stores its
 * inputs. writeSamples calls buildBoxes, which adds an edit list and a media box (header, timecode
 * handler, and media info with sample tables) to the trak. It then writes the 4-byte sample as its
 * own chunk into the shared mdat, fills the sample tables and finishes the track. The track width
 * and media timescale come from the video track, while the sample description takes its rates from
 * the timecode's own timebase.
 */
package de.lanteno.prores.track;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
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
import de.lanteno.media.qt.GMIN;
import de.lanteno.media.qt.boxes.ALIS;
import de.lanteno.media.qt.boxes.GMHD;
import de.lanteno.media.qt.boxes.TCMI;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

class TimecodeTrackWriter extends TrackWriter<VideoTrack> {

    private MDAT mediaData;

    private TKHD trackHeader;

    private STTS timeToSample;

    private STSC sampleToChunk;

    private STSZ sampleSizes;

    private STCO chunkOffsets;

    /**
     * Timebase of the video track; it sets the media timescale and the unit of the sample
     * duration.
     */
    private TimeBase frameTimecode;

    private final Timecode timecodeSource;

    /**
     * Span covered by the single sample, converted into frameTimecode ticks in writeSamples.
     */
    private final RationalTime timecodeDuration;

    TimecodeTrackWriter(int trackId, VideoTrack source, StreamSettings.StreamConfig context, IsomFile root,
                        Timecode timecodeSource, RationalTime timecodeDuration) {
        super(trackId, source, context, root);
        this.timecodeSource = timecodeSource;
        this.timecodeDuration = timecodeDuration;
    }

    @Override
    void buildBoxes() {
        // The movie's shared mdat, which must already be open when writeSamples adds its chunk.
        mediaData = (MDAT) root.findBox(BoxMatchers.pathMatcher("mdat"));

        frameTimecode = source.getTimeBase();

        int matrixElementFormat = 16;
        // Width in 16.16 fixed point: 1920 pixels gives 1920 << 16 = 125829120.
        int trackWidth = source.getWidth() << matrixElementFormat;

        // The trak and its tkhd come from the base class; this code only adjusts them.
        trackHeader = (TKHD) trak.findFirst(BoxMatchers.pathMatcher("tkhd"));
        trackHeader.setWidth(trackWidth);
        // 20 pixels in 16.16 fixed point
        trackHeader.setHeight(1310720);
        trackHeader.setModificationTime(BoxUtils.toMacTime(new Date()));

        trak.addChild(createEdts());

        MDIA mdia = new MDIA(root);
        mdia.addChild(createMediaHeader());
        mdia.addChild(createHandler());
        mdia.addChild(createMediaInfo());

        trak.addChild(mdia);
    }

    private EDTS createEdts() {
        EDTS edts = new EDTS(root);

        ELST elst = new ELST(root);
        // One edit starting at media time 0 at rate 1, with its segment duration left at 0.
        EditListEntry entry = new EditListEntry();
        entry.setSegmentDuration(0L);
        entry.setMediaTime(0L);
        entry.setMediaRateInteger((short) 1);
        elst.setEntries(new EditListEntry[] {entry});
        edts.addChild(elst);

        return edts;
    }

    private MDHD createMediaHeader() {
        MDHD mdhd = new MDHD(root);

        Date date = new Date();
        mdhd.setCreationTime(BoxUtils.toMacTime(date));
        mdhd.setModificationTime(BoxUtils.toMacTime(date));
        mdhd.setTimescale(frameTimecode.getIntDenominator());
        // Media duration stays 0 here; the track length comes from the STTS total in getDuration.
        mdhd.setDuration(0L);
        mdhd.setLanguage((short) 0);

        return mdhd;
    }

    private HDLR createHandler() {
        HDLR hdlr = new HDLR(root);

        hdlr.setHandlerType(HandlerTypes.TIMECODE);
        hdlr.setName("Time Code Handler".getBytes(StandardCharsets.US_ASCII));

        return hdlr;
    }

    private MINF createMediaInfo() {
        MINF minf = new MINF(root);

        GMHD gmhd = new GMHD(root);

        GMIN gmin = new GMIN(root);
        gmin.setFlags(0);
        gmin.setGraphicsMode((short)0x40);
        gmin.setOpColor(new short[] {(short) 0x8000, (short) 0x8000, (short) 0x8000});
        gmin.setBalance((short) 0);

        gmhd.addChild(gmin);

        TCMI.TMCD tmcd = new TCMI.TMCD(root);

        // Text style for the displayed timecode: Courier at size 12, with font number 22 and the
        // colours written as given.
        TCMI tcmi = new TCMI(root);
        tcmi.setFlags(0);
        tcmi.setTextFont((short) 22);
        tcmi.setTextFace((short) 0);
        tcmi.setTextSize((short) 12);
        tcmi.setTextColor(0L);
        tcmi.setBackgroundColor(0xFFFFFFFFFFFFL);
        tcmi.setFontName("Courier".getBytes(StandardCharsets.US_ASCII));
        tmcd.addChild(tcmi);

        gmhd.addChild(tmcd);

        minf.addChild(gmhd);

        HDLR hdlr2 = new HDLR(root);
        hdlr2.setHandlerType(HandlerTypes.ALIAS);
        hdlr2.setName("Data Handler".getBytes(StandardCharsets.US_ASCII));
        minf.addChild(hdlr2);

        DINF dinf = new DINF(root);

        DREF dref = new DREF(root);

        ALIS alis = new ALIS(root);
        alis.setFlags(1);

        dref.addChild(alis);

        dinf.addChild(dref);
        minf.addChild(dinf);

        STBL stbl = new STBL(root);

        STSD stsd = new STSD(root);

        TMCD timecodeSample = new TMCD(root);
        // Refers to the single entry in dref.
        timecodeSample.setDataReferenceIndex((short) 1);
        timecodeSample.setFlags(toTimecodeFlags(timecodeSource.getFlags()));
        // One frame lasts the timebase numerator in timescale ticks, and frames per second is the
        // rounded rate, for example 30 for 30000/1001. The byte cast keeps only the low 8 bits.
        TimeBase timecodeBase = timecodeSource.getTimebase();
        timecodeSample.setTimeScale(timecodeBase.getIntDenominator());
        timecodeSample.setFrameDuration(timecodeBase.getIntNumerator());
        timecodeSample.setNumFrames((byte) Math.round(
                (double) timecodeBase.getIntDenominator() / timecodeBase.getIntNumerator()));
        stsd.addChild(timecodeSample);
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
        return minf;
    }

    /**
     * Maps each flag to one bit: drop frame 0x01, 24-hour maximum 0x02, negative times 0x04, so
     * drop frame plus 24-hour gives 0x03. A null or empty array gives 0, and any other flag adds
     * nothing.
     */
    private int toTimecodeFlags(Timecode.TimecodeFlag ... flags) {
        if (flags == null || flags.length == 0) return 0;
        int f = 0;
        for (Timecode.TimecodeFlag flag : flags) {
            switch (flag) {
                case TC_DROP_FRAME:
                    f |= 0x01;
                    break;
                case TC_24_HOUR_MAX:
                    f |= 0x02;
                    break;
                case TC_NEG_TIMES_OK:
                    f |= 0x04;
                    break;
            }
        }
        return f;
    }

    void writeSamples() {
        // Throws IllegalStateException once the track is closed. buildBoxes runs here, so the
        // caller must not run it again on this writer. The sample duration is timecodeDuration in
        // video ticks: 10 s at 1/25 gives 250, and checkedCast throws above the int range.
        Preconditions.checkState(!closed, "track is closed");
        buildBoxes();

        // Update the timeToSample box
        timeToSample.addSample(Ints.checkedCast(timecodeDuration.convertTo(frameTimecode).ticks));

        // Add a new chunk to the MDAT
        MDAT.Chunk sampleBlock = mediaData.newChunk();
        // The listener records the chunk's file offset in STCO once the chunk reports it.
        sampleBlock.setListener(offset -> chunkOffsets.addChunkOffset(offset.longValue()));

        MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
        // The sample is the frame count as a big-endian 32-bit int, which is ByteBuffer's default
        // order; 90000 becomes bytes 00 01 5F 90. checkedCast throws IllegalArgumentException
        // above Integer.MAX_VALUE.
        long frameCount = timecodeSource.getFrameCount();
        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.asIntBuffer().put(Ints.checkedCast(frameCount));
        mediaBufferBuilder.setBuffers(buffer);
        mediaBufferBuilder.setMediaType(MediaType.DATA);
        MediaBuffer timecodeFrame = mediaBufferBuilder.create();

        // Transfer the sample to the MDAT
        sampleBlock.add(timecodeFrame);
        // Released right after it is added to the chunk.
        timecodeFrame.release();

        // Close the chunk
        MDAT.Chunk.closeQuietly(sampleBlock);

        // One chunk of one sample of 4 fixed bytes
        sampleToChunk.addChunk(1, 1);
        sampleSizes.setSampleSize(4);
        sampleSizes.setSampleCount(1);
        sampleSizes.setEntrySizes(new int[0]);

        finish();
    }

    @Override
    RationalTime getDuration() {
        // STTS total in video timebase units, for example 250 ticks of 1/25 is 10 s.
        return RationalTime.of(timeToSample.getDuration(), frameTimecode);
    }
}
