/*
 * Writes one uncompressed PCM audio track into an ISO/QuickTime box tree. configure must run
 * first: it finds the file's mdat box and the stream's time base, sets up the track header, and
 * attaches an edit list and a media box whose sample table boxes are kept in fields. writeSample
 * appends each audio packet to the current mdat chunk, starting a new one when the size limit
 * would be reached, and records chunk offsets and sample counts. onClose finishes the last chunk,
 * and fixupTables writes the totals into stts and stsz before the base class fixup runs.
 */
package de.lanteno.prores.muxer;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.ChannelType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.PipelineContext;
import de.lanteno.media.av.stream.AudioPacketInfo;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.IsoDates;
import de.lanteno.media.isom.IsoFile;
import de.lanteno.media.isom.TypeCodes;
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
import de.lanteno.media.isom.boxes.MdatChunk;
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

class ProResTrackWriter extends Track<AudioStreamInfo> {
    private static final int ONE = 1;
    private static final int FOUR = 4;
    private static final int EIGHT = 8;
    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int FIXED_ONE = 65536;
    /**
     * Its low 16 bits are zero, so ORing in a channel count puts the count there; two channels
     * give 9633794.
     */
    private static final int CHANNEL_LAYOUT_DISCRETE = 9633792;
    private static final int FIXED_MINUS_ONE = -65536;
    private MDAT mdat2;
    private TKHD tkhd2;
    private STTS stts;
    /**
     * Running count of audio frames over the whole track; each packet's long count is added in and
     * narrowed to int.
     */
    private int totalSamples;
    private STSC stsc;
    private STSZ stsz;
    private STCO stco;
    private TimeBase timeBase;
    /**
     * Frames written to the current chunk, reset to zero whenever a new chunk starts.
     */
    private int chunkSamples = 0;
    private MdatChunk currentChunk;
    /**
     * Set in buildMediaInfo and reused for the chunk size limit, the stsc sample sizes and the
     * constant stsz sample size.
     */
    private int bytesPerFrame;

    ProResTrackWriter(int trackId, AudioStreamInfo streamInfo, PipelineContext pipeline, IsoFile file) {
        super(trackId, streamInfo, pipeline, file);
    }

    @Override
    void configure() {
        // The mdat box must already exist in the file; chunks are allocated from it.
        this.mdat2 = (MDAT)this.file.findBox(BoxMatchers.byType(new String[]{"mdat"}));
        // The time base must be set before buildMediaHeader and buildMediaInfo run, since both
        // read it.
        this.timeBase = (TimeBase)this.pipeline.getTimebases().lookup(this.sample.getStreamIndex());
        this.tkhd2 = (TKHD)this.trak.findBox(BoxMatchers.byType(new String[]{"tkhd"}));
        // 256 is 1.0 in the 8.8 fixed-point volume field, and an audio track has zero width and
        // height.
        this.tkhd2.setVolume((short)256);
        this.tkhd2.setWidth(0);
        this.tkhd2.setHeight(0);
        this.tkhd2.setModificationTime(IsoDates.toIsoTime(new Date()));
        this.trak.addChild(this.buildEditList());
        MDIA mdia = new MDIA(this.file);
        mdia.addChild(this.buildMediaHeader());
        mdia.addChild(this.buildHandler());
        mdia.addChild(this.buildMediaInfo(this.sample));
        this.trak.addChild(mdia);
    }

    private EDTS buildEditList() {
        EDTS list = new EDTS(this.file);
        ELST editlist = new ELST(this.file);
        EditListEntry entry = new EditListEntry();
        // One entry with zero duration and zero media time maps the media from its start at normal
        // rate.
        entry.setSegmentDuration(0L);
        entry.setMediaTime(0L);
        // FIXED_ONE is the normal media rate.
        entry.setMediaRate(FIXED_ONE);
        editlist.setEntries(new EditListEntry[]{entry});
        list.addChild(editlist);
        return list;
    }

    private MDHD buildMediaHeader() {
        MDHD mediaHeader = new MDHD(this.file);
        Date d = new Date();
        mediaHeader.setCreationTime(IsoDates.toIsoTime(d));
        mediaHeader.setModificationTime(IsoDates.toIsoTime(d));
        // The media timescale comes from the stream's time base; duration starts at zero.
        mediaHeader.setTimescale(this.timeBase.getTimeScale());
        mediaHeader.setDuration(0L);
        mediaHeader.setLanguage((short)0);
        mediaHeader.setQuality((short)0);
        return mediaHeader;
    }

    private HDLR buildHandler() {
        HDLR handler = new HDLR(this.file);
        handler.setComponentSubtype(HandlerTypes.SOUND);
        handler.setComponentName("Audio Handler".getBytes(StandardCharsets.US_ASCII));
        return handler;
    }

    private MINF buildMediaInfo(AudioStreamInfo trackFormat) {
        MINF mediaInformation = new MINF(this.file);
        SMHD mediaHeader = new SMHD(this.file);
        mediaHeader.setBalance((short)0);
        mediaInformation.addChild(mediaHeader);
        HDLR dataInformationHandler = new HDLR(this.file);
        dataInformationHandler.setComponentSubtype(HandlerTypes.DATA);
        dataInformationHandler.setComponentName("Data Handler".getBytes(StandardCharsets.US_ASCII));
        mediaInformation.addChild(dataInformationHandler);
        DINF dataInformation = new DINF(this.file);
        DREF dataReference = new DREF(this.file);
        ALIS alias = new ALIS(this.file);
        // Flag 1 marks the alias data reference as self-contained, meaning the media sits in this
        // same file.
        alias.setFlags(1);
        dataReference.addChild(alias);
        dataInformation.addChild(dataReference);
        mediaInformation.addChild(dataInformation);
        STBL stbl = new STBL(this.file);
        STSD stsd = new STSD(this.file);
        // Version 2 lpcm entry describing one audio frame per packet of bytesPerFrame bytes.
        AudioSampleEntry entry = new AudioSampleEntry(this.file, TypeCodes.of("lpcm"));
        entry.setDataReferenceIndex((short)1);
        entry.setVersion((short)2);
        entry.setRevisionLevel((short)0);
        entry.setVendor(0);
        entry.setSampleRate((double)trackFormat.getSampleRate());
        int channelCount = trackFormat.getChannelLayout().getChannelCount();
        entry.setChannelCount((int)((short)channelCount));
        SampleFormat format = trackFormat.getSampleFormat();
        // A positive bit depth overrides the sample format's size; 24-bit stereo gives 2*(24/8) =
        // 6 bytes per frame.
        int sampleSize = trackFormat.getBitDepth().getBits() > 0 ? trackFormat.getBitDepth().getBits() : format.getBits();
        this.bytesPerFrame = channelCount * (sampleSize / 8);
        entry.setBitsPerChannel(sampleSize);
        entry.setFormatSpecificFlags(this.sampleFormatId(format));
        entry.setBytesPerAudioPacket(this.bytesPerFrame);
        entry.setFramesPerAudioPacket(1);
        entry.addExtension(this.buildChannelLayout(trackFormat.getChannelLayout()));
        stsd.addChild(entry);
        stbl.addChild(stsd);
        this.stts = new STTS(this.file);
        stbl.addChild(this.stts);
        this.stsc = new STSC(this.file);
        // chunks hold at most half a timescale's worth of frames
        this.stsc.setMaxChunkSize(this.timeBase.getTimeScale() / 2 * this.bytesPerFrame);
        stbl.addChild(this.stsc);
        this.stsz = new STSZ(this.file);
        stbl.addChild(this.stsz);
        this.stco = new STCO(this.file);
        stbl.addChild(this.stco);
        mediaInformation.addChild(stbl);
        return mediaInformation;
    }

    private int sampleFormatId(SampleFormat bitsPerSample) {
        // Only FLOAT maps to 9; both remaining branches return 12, so every other format, listed
        // or not, maps to 12.
        return bitsPerSample != SampleFormat.UNSIGNED_8_BIT && bitsPerSample != SampleFormat.SIGNED_16_BIT && bitsPerSample != SampleFormat.SIGNED_32_BIT && bitsPerSample != SampleFormat.SIGNED_16_BIT_P && bitsPerSample != SampleFormat.SIGNED_32_BIT_P ? (bitsPerSample == SampleFormat.FLOAT ? 9 : 12) : 12;
    }

    private CHAN buildChannelLayout(ChannelLayout channelLayout) {
        CHAN channelLayout2 = new CHAN(this.file);
        // The layout is chosen from the first channel type alone: DISCRETE uses the discrete tag
        // with the count in its low bits.
        if (channelLayout.getChannelTypes().get(0) == ChannelType.DISCRETE) {
            channelLayout2.setLayoutTag(CHANNEL_LAYOUT_DISCRETE | channelLayout.getChannelCount());
        } else {
            // A nonzero bitmap is stored with tag 65536 and cast to int, dropping bits above 31; a
            // zero bitmap leaves only the tag -65536.
            long layoutTag = ChannelLayout.toChannelBitmap(channelLayout);
            if (layoutTag != 0L) {
                channelLayout2.setLayoutTag(65536);
                channelLayout2.setChannelBitmap((int)layoutTag);
            } else {
                channelLayout2.setLayoutTag(-65536);
            }
        }

        return channelLayout2;
    }

    @Override
    void writeSample(AvProfiler sample) {
        // Control packets are skipped without touching chunks or counts.
        if (!FlowControl.INSTANCE.isControlPacket(sample)) {
            Preconditions.checkState(!this.closed, "track is closed");
            long numSamples = sample.getInfo(AudioPacketInfo.class).getSampleCount();
            // start a new chunk when the current one would exceed the chunk size limit
            if (this.currentChunk == null || (this.chunkSamples + numSamples) * this.bytesPerFrame >= this.stsc.getMaxChunkSize()) {
                MdatChunk.finish(this.currentChunk);
                this.chunkSamples = 0;
                this.currentChunk = this.mdat2.newChunk();
                // The chunk offset reaches stco only when the chunk reports it through this
                // listener.
                this.currentChunk.setOffsetListener(offset -> this.stco.addChunkOffset(offset.longValue()));
                this.stsc.addChunk(1);
            }

            this.currentChunk.write(sample);
            // Each packet is recorded in stsc as numSamples frames of bytesPerFrame bytes.
            this.stsc.addSamples(this.bytesPerFrame, numSamples);
            this.chunkSamples = (int)((long)this.chunkSamples + numSamples);
            this.totalSamples = (int)((long)this.totalSamples + numSamples);
        }
    }

    @Override
    AvMetadata getDuration() {
        // Duration is always zero, expressed in the stream's time base looked up again here.
        return AvMetadata.of(0L, (TimeBase)this.pipeline.getTimebases().lookup(this.sample.getStreamIndex()));
    }

    @Override
    void onClose() {
        // Finishing the last chunk lets its data and offset be completed.
        MdatChunk.finish(this.currentChunk);
    }

    @Override
    void fixupTables() {
        // A single stts run gives every frame a duration of one timescale tick.
        this.stts.setSampleCounts(new int[]{this.totalSamples});
        this.stts.setSampleDeltas(new int[]{1});
        // Every sample has the same size, so stsz stores bytesPerFrame once plus the total count.
        this.stsz.setSampleSize(this.bytesPerFrame);
        this.stsz.setSampleCounts(new int[]{this.totalSamples});
        // The base class fixup runs after these tables are filled.
        super.fixupTables();
    }
}
