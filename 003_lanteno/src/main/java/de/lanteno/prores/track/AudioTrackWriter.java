/*
 * Writes a single linear PCM audio track into an ISO/QuickTime file. buildBoxes must run first: it
 * fills in the track header, attaches an edit list and a media box, keeps the sample table boxes
 * in fields, and derives bytesPerFrame and the chunk size limit that writeSample needs.
 * writeSample then appends each buffer to the current mdat chunk, counting PCM frames, and starts
 * a new chunk once the limit is reached. flush records a finished chunk in the sample-to-chunk
 * table. finish writes the time-to-sample and sample-size tables from the frame count, treating
 * every PCM frame as one sample of fixed size.
 */
package de.lanteno.prores.track;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.av.FourCC;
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
import de.lanteno.media.isom.boxes.SMHD;
import de.lanteno.media.isom.boxes.STBL;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSD;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.qt.boxes.ALIS;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.ext.CHAN;

import java.nio.charset.StandardCharsets;
import java.util.Date;

class AudioTrackWriter extends TrackWriter<Picture> {
    private static final int ONE = 1;
    private static final int FOUR = 4;
    private static final int EIGHT = 8;

    private static final int ONE_16_16 = 0x10000;
    /**
     * Layout tag used for discrete channels. createChannelLayout ORs the channel count into its
     * low 16 bits, e.g. 2 channels give (147 << 16) | 2.
     */
    private static final int CHANNEL_LAYOUT_TAG_BASE = (147 << 16);
    private static final int NEG_ONE_16_16 = -ONE_16_16;

    private MDAT mdatBox;

    private TKHD trackHeader;
    private STTS timeToSample;
    /**
     * Total PCM frames written across all chunks. It becomes the single STTS count, the STSZ
     * sample count and the duration numerator.
     */
    private int sampleCount;
    private STSC sampleToChunk;
    private STSZ sampleSizes;
    private STCO chunkOffsets;
    /**
     * Time base of the source. Its integer denominator serves as the media timescale, the duration
     * base and the basis of chunkByteLimit.
     */
    private TimeBase audioFormat;

    /**
     * PCM frames in the open chunk; reset whenever a new chunk starts.
     */
    private int chunkSampleCount = 0;
    private MDAT.Chunk chunkWriter;
    /**
     * Bytes in one PCM frame across all channels, set in createMediaInformation. writeSample
     * divides by it, so buildBoxes must run before any sample arrives.
     */
    private int bytesPerFrame;
    /** Bytes after which a new chunk starts: half a second of audio. */
    private int chunkByteLimit;

    AudioTrackWriter(int trackIndex, Picture source, StreamSettings.StreamConfig streamConfig, IsomFile file) {
        super(trackIndex, source, streamConfig, file);
    }

    @Override
    void buildBoxes() {
        // Finds the existing mdat under the file root; writeSample later opens its chunks in this
        // box.
        mdatBox = (MDAT) root.findBox(BoxMatchers.pathMatcher(new String[]{"mdat"}));
        audioFormat = source.getTimeBase();
        trackHeader = (TKHD) trak.findFirst(BoxMatchers.pathMatcher(new String[]{"tkhd"}));

        // audio track specifics
        trackHeader.setVolume((short) (EIGHT << 5));
        // Width and height are zero because an audio track has no picture area.
        trackHeader.setWidth(0);
        trackHeader.setHeight(0);
        trackHeader.setModificationTime(BoxUtils.toMacTime(new Date()));


        // track specifics done, now on to the meta stuff
        trak.addChild(createEditList());

        final MDIA mdia = new MDIA(root);

        mdia.addChild(createMediaHeader());
        mdia.addChild(createHandler());
        // Besides building boxes, createMediaInformation sets bytesPerFrame, chunkByteLimit and
        // the table fields as a side effect.
        mdia.addChild(createMediaInformation(source));

        trak.addChild(mdia);
    }

    private EDTS createEditList() {
        final EDTS edts = new EDTS(root);

        final ELST elst = new ELST(root);
        final EditListEntry entry = new EditListEntry();
        // A single entry starting at media time 0; its segment duration is 0 when the box is
        // built.
        entry.setSegmentDuration(0L);
        entry.setMediaTime(0L);
        entry.setMediaRateInteger((short) 1); // rate 1.0
        elst.setEntries(new EditListEntry[]{entry});
        edts.addChild(elst);

        return edts;
    }


    private MDHD createMediaHeader() {
        final MDHD mdhd = new MDHD(root);
        final Date date = new Date();
        mdhd.setCreationTime(BoxUtils.toMacTime(date));
        mdhd.setModificationTime(BoxUtils.toMacTime(date));
        // Timescale is the time base denominator, e.g. a time base of 1/48000 gives 48000. The
        // duration starts at 0.
        mdhd.setTimescale(audioFormat.getIntDenominator());
        mdhd.setDuration(0L);
        mdhd.setLanguage((short) 0);
        return mdhd;
    }

    private HDLR createHandler() {
        final HDLR hdlr = new HDLR(root);
        hdlr.setHandlerType(HandlerTypes.SOUND);
        hdlr.setName("Audio Handler".getBytes(StandardCharsets.US_ASCII));
        return hdlr;
    }

    private MINF createMediaInformation(Picture mediaMetaData) {
        // MINF is basically a container for the STBL, which in turn is the main hub for actual sample data
        final MINF minf = new MINF(root);

        // sound media header
        final SMHD smhd = new SMHD(root);
        smhd.setBalance((short) 0);
        minf.addChild(smhd);

        // handler
        final HDLR hdlr = new HDLR(root);
        // A second handler, inside MINF and typed as an alias data handler, separate from the
        // sound handler placed in MDIA.
        hdlr.setHandlerType(HandlerTypes.ALIAS);
        hdlr.setName("Data Handler".getBytes(StandardCharsets.US_ASCII));
        minf.addChild(hdlr);

        // data information
        final DINF dinf = new DINF(root);
        final DREF dref = new DREF(root);
        final ALIS alis = new ALIS(root);
        // The DREF built here holds just this one entry, which the sample entry's data reference
        // index 1 points at.
        alis.setFlags(1);
        dref.addChild(alis);
        dinf.addChild(dref);
        minf.addChild(dinf);

        final STBL stbl = new STBL(root);

        // sample description: linear PCM
        final STSD stsd = new STSD(root);
        final AudioSampleEntry labs = new AudioSampleEntry(root, FourCC.of("lpcm"));
        labs.setDataReferenceIndex((short) 1);
        labs.setVersion((short) 2);
        labs.setRevisionLevel((short) 0);
        labs.setVendor(0);
        labs.setExactSampleRate((double) mediaMetaData.getSampleRate());
        int channelCount = mediaMetaData.getChannelLayout().trackCount();
        labs.setNumAudioChannels((short) channelCount);

        SampleFormat sampleFormat = mediaMetaData.getSampleFormat();
        // A positive sample size from the source takes precedence over the format's bit width,
        // e.g. sample size 24 with a 32-bit format gives 24 bits.
        int bitsPerSample = mediaMetaData.getSampleSize() > 0 ? mediaMetaData.getSampleSize() : sampleFormat.getBitWidth();
        // Integer division per channel, e.g. 24 bits and 2 channels give 3 * 2 = 6 bytes.
        bytesPerFrame = (bitsPerSample / EIGHT) * channelCount;
        labs.setBitsPerChannel(bitsPerSample);
        // The format flags come from bitsPerSample(sampleFormat), not from the bit count computed
        // above.
        labs.setFormatFlags(bitsPerSample(sampleFormat));
        labs.setBytesPerAudioPacket(bytesPerFrame);
        // One frame per packet, so packet bytes equal bytesPerFrame.
        labs.setFramesPerAudioPacket(ONE);
        labs.addChild(createChannelLayout(mediaMetaData.getChannelLayout()));
        stsd.addChild(labs);

        stbl.addChild(stsd);

        // The table boxes are attached empty and kept in fields; writeSample, flush and finish
        // fill them later.
        timeToSample = new STTS(root);
        stbl.addChild(timeToSample);

        sampleToChunk = new STSC(root);
        // Half the timescale worth of frames in bytes, e.g. timescale 48000 and 4 bytes per frame
        // give 24000 * 4 = 96000. writeSample compares a chunk's byte size against it.
        chunkByteLimit = (audioFormat.getIntDenominator() / 2) * bytesPerFrame;
        stbl.addChild(sampleToChunk);

        sampleSizes = new STSZ(root);
        stbl.addChild(sampleSizes);

        chunkOffsets = new STCO(root);
        stbl.addChild(chunkOffsets);

        minf.addChild(stbl);

        return minf;
    }

    /**
     * Returns the value passed to setFormatFlags: 9 for FLOAT and 12 for every other sample
     * format, whether listed or not.
     */
    private int bitsPerSample(SampleFormat sampleFormat) {
        if (sampleFormat == SampleFormat.UNSIGNED_8_BIT) {
            return 12;
        }
        if (sampleFormat == SampleFormat.SIGNED_16_BIT) {
            return 12;
        }
        if (sampleFormat == SampleFormat.SIGNED_32_BIT) {
            return 12;
        }
        if (sampleFormat == SampleFormat.SIGNED_16_BIT_P) {
            return 12;
        }
        if (sampleFormat == SampleFormat.SIGNED_32_BIT_P) {
            return 12;
        }
        if (sampleFormat == SampleFormat.FLOAT) {
            return 9;
        }
        return 12;
    }

    /**
     * The layout is chosen from the first channel type, so the format must have at least one
     * track. Discrete channels use the tag plus channel count and no bitmap. Otherwise a nonzero
     * id from MediaFormat.toId is written as the channel bitmap, truncated to int, under tag
     * ONE_16_16. A zero id falls back to NEG_ONE_16_16 with no bitmap.
     */
    private CHAN createChannelLayout(MediaFormat mediaFormat) {
        final CHAN chan = new CHAN(root);
        if (mediaFormat.getTracks().get(0) == ChannelType.DISCRETE) {
            // use tag and don't specify channel bitmap
            chan.setLayoutTag(CHANNEL_LAYOUT_TAG_BASE | mediaFormat.trackCount());
        } else {
            final long id = MediaFormat.toId(mediaFormat);
            if (id != 0) {
                chan.setLayoutTag(ONE_16_16);
                chan.setChannelBitmap((int) id);
            } else {
                chan.setLayoutTag(NEG_ONE_16_16);
            }
        }
        return chan;
    }

    @Override
    void writeSample(MediaBuffer sample) {
        // End-of-stream markers return before the closed check, so they are accepted even after
        // the track is closed.
        if (FlowControl.isEos(sample)) {
            return;
        }

        Preconditions.checkState(!closed, "track is closed");

        // Only buffer 0 is counted, e.g. 4096 remaining bytes at 4 bytes per frame make 1024
        // frames.
        final int audioSampleCount = sample.getBuffer(0).remaining() / bytesPerFrame;

        // start a new chunk when the current one would grow past its size limit
        if (chunkWriter == null || (((chunkSampleCount + audioSampleCount) * bytesPerFrame) >= chunkByteLimit)) {
            flush();
            chunkSampleCount = 0;
            chunkWriter = mdatBox.newChunk();
            // The listener appends whatever offset the chunk reports to the STCO table.
            chunkWriter.setListener(offset -> chunkOffsets.addChunkOffset(offset));
        }
        chunkWriter.add(sample);
        chunkSampleCount += audioSampleCount;
        // Both counters advance by PCM frames, not by bytes or buffers.
        sampleCount += audioSampleCount;
    }

    @Override
    RationalTime getDuration() {
        // Frame count over 1/timescale, e.g. 96000 frames at timescale 48000 give 2 seconds.
        return RationalTime.of(sampleCount, TimeBase.of(1, audioFormat.getIntDenominator()));
    }

    @Override
    void flush() {
        // An absent or empty chunk adds no STSC entry. closeQuietly still runs, and with
        // chunkWriter set to null the next writeSample opens a fresh chunk.
        if (chunkWriter != null && chunkSampleCount > 0) {
            // the chunk's samples go into the sample-to-chunk table once it is complete
            sampleToChunk.addChunk(chunkSampleCount, 1);
        }
        MDAT.Chunk.closeQuietly(chunkWriter);
        chunkWriter = null;
    }

    @Override
    void finish() {
        // One STTS entry covering every frame, each with a delta of one tick.
        timeToSample.setSampleCounts(new int[]{sampleCount});
        timeToSample.setSampleDeltas(new int[]{ONE});
        // A uniform size of bytesPerFrame with an empty entry table gives every sample the same
        // size.
        sampleSizes.setSampleSize(bytesPerFrame);
        sampleSizes.setSampleCount(sampleCount);
        sampleSizes.setEntrySizes(new int[0]);
        super.finish();
    }
}
