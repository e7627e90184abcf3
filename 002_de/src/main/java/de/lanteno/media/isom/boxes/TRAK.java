/*
 * Models the ISO media track box, whose child boxes are read and written as a nested tree, and
 * turns those children into a MediaTrack description. getTrack picks a builder from the handler
 * type in mdia/hdlr. Each build method first calls fillTrackInfo for the index, time base,
 * duration, four-cc, codec and bit rate. It then adds type-specific details from the single sample
 * entry under mdia/minf/stbl/stsd: display and coded size plus the avcC block for video, and
 * channel layout, sample rate and esds decoder data for audio.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.FourCc;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AttachmentTrack;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.info.block.CodecDataBlock;
import de.lanteno.media.av.info.block.DataBlock;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.DataStreamBuilder;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.StreamBuilder;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxPath;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.Reader;
import de.lanteno.media.isom.Writer;
import de.lanteno.media.mpeg4.descriptor.DecoderConfig;
import de.lanteno.media.mpeg4.descriptor.DecoderSpecific;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.AvccNalUnit;

import java.io.IOException;
import java.util.List;

public class TRAK extends Box {

    public final static BoxType TYPE = BoxType.of("trak");

    public TRAK(BoxHeader header) {
        super(header, TYPE);
        setSize(getHeaderSize()); // assume no data
    }

    @Override
    public void write(Writer writer) throws IOException {
        // The header goes out before the children so the output keeps the box layout: the trak
        // header, then the nested boxes.
        super.write(writer);
        writeChildren(writer);
    }

    /**
     * Returns null when there is no mdia/hdlr child, and throws IllegalArgumentException for any
     * handler other than video, sound or timecode. The result is an unchecked cast to the caller's
     * type, so asking for a VideoTrack from a sound track fails with ClassCastException at the
     * call site.
     */
    public <T extends MediaTrack> T getTrack() {
        HDLR hdlr = getChild(BoxPath.of("mdia/hdlr"));
        if (hdlr == null) {
            return (T) null;
        }
        if (hdlr.getHandlerType() == HandlerType.VIDEO) {
            return (T) buildVideoTrack();
        } else if (hdlr.getHandlerType() == HandlerType.SOUND) {
            return (T) buildAudioTrack();
        } else if (hdlr.getHandlerType() == HandlerType.TIMECODE) {
            return (T) buildTimecodeTrack();
        } else {
            throw new IllegalArgumentException("unknown stream type");
        }
    }

    @Override
    public void read(Reader reader) {
        readChildren(reader);
    }

    /**
     * Display size comes from tkhd and coded size from the sample entry; each is left unset when
     * its box is missing. The sample entry is assigned to a VideoSampleEntry, so any other entry
     * class throws ClassCastException here.
     */
    private VideoTrack buildVideoTrack() {
        FrameContextBuilder builder = new FrameContextBuilder();
        fillTrackInfo(builder);
        TKHD tkhd = getChild(BoxPath.of("tkhd"));
        if (tkhd != null) {
            builder.setDisplayWidth(tkhd.getWidth());
            builder.setDisplayHeight(tkhd.getHeight());
        }
        VideoSampleEntry entry = getSampleEntry();
        if (entry != null) {
            builder.setWidth(entry.getWidth());
            builder.setHeight(entry.getHeight());
            AVCC avcc = entry.getChild(BoxPath.of("avcC"));
            if (avcc != null) {
                // The avcC payload is attached whenever the box exists, but extra data is set only
                // with exactly one sequence parameter set. With zero or two SPS entries it stays
                // unset.
                builder.putBlock(DataBlock.class, new AvccSource(this, avcc));
                AvccNalUnit[] spses = avcc.getSequenceParameterSets();
                if (spses.length==1) {
                    builder.setExtraData(spses[0].getBuffer());
                }
            }
        }
        return builder.build();
    }

    /**
     * Only the decoder-specific info reached through esds, then decoder config, then
     * decoder-specific is attached, as a CodecDataBlock. A missing level at any point skips it,
     * and the track is still built with rate and channel layout.
     */
    private AudioTrack buildAudioTrack() {
        AudioStreamBuilder builder = new AudioStreamBuilder();
        fillTrackInfo(builder);
        AudioSampleEntry entry = getSampleEntry();
        if (entry != null) {
            builder.setChannelLayout(ChannelLayout.fromId(entry.getChannelId()));
            builder.setSampleRate(entry.getSampleRate());
            ESDS esds = entry.getChild(BoxPath.of("esds"));
            if (esds != null) {
                DecoderConfig dc = esds.getDescriptor().getDecoderConfig();
                if (dc != null) {
                    DecoderSpecific dsi = dc.getDecoderSpecific();
                    if (dsi != null) {
                        builder.putBlock(CodecDataBlock.class, new EsdsSource(this, dsi));
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Timecode tracks get only the common track info and no sample-entry details.
     */
    private AttachmentTrack buildTimecodeTrack() {
        DataStreamBuilder builder = new DataStreamBuilder();
        fillTrackInfo(builder);
        return builder.build();
    }

    /**
     * The index is this box's position among the parent's trak children, matched with equals; the
     * third trak gets 2, and -1 remains if no child matches. getParent() must be non-null.
     */
    private void fillTrackInfo(StreamBuilder builder) {
        List<Box> trakBoxes = getParent().getChildren(BoxPath.of("trak"));
        builder.setIndex(-1);
        for (int i = 0; i < trakBoxes.size(); i++) {
            if (trakBoxes.get(i).equals(this)) {
                builder.setIndex(i);
                break;
            }
        }

        MDHD mdhd = getChild(BoxPath.of("mdia/mdhd"));
        if (mdhd != null) {
            // The time base is 1/timescale, so a duration of 90000 ticks at timescale 30000
            // becomes 3 seconds.
            TimeBase c = TimeBase.of(1, mdhd.getTimescale());
            builder.setDuration(Timestamp2.ofTicksIn(mdhd.getDuration(), c));
            builder.setTimeBase(c);
        }

        Box sample = getSampleEntry();
        if (sample != null) {
            // The four-cc is taken from the sample entry's box type. A codec is set only for avc1
            // (H264) and mp4a (AAC) entries and is left unset for all others.
            builder.setFourCC(FourCc.fromId(sample.getType().getId()));
            if (sample instanceof AVC1) {
                builder.setCodec(Codec.H264);
            } else if (sample instanceof MP4A) {
                builder.setCodec(Codec.AAC);
            }
        }

        STSZ stsz = getChild(BoxPath.of("mdia/minf/stbl/stsz"));
        // A zero mdhd duration skips the bit rate instead of dividing by zero.
        if (mdhd != null && stsz != null && mdhd.getDuration() != 0) {
            long sizeInFrames = 0;
            // A stsz sample size of 0 means each sample has its own size, so the table is summed;
            // otherwise every sample shares the one size, times the count.
            if (stsz.getSampleSize() == 0) {
                for (int s : stsz.getSampleSizes()) {
                    sizeInFrames += s;
                }
            } else {
                sizeInFrames = stsz.getSampleSize() * stsz.getSampleCount();
            }
            // Bits per second are total bytes × 8 × timescale / duration ticks, computed in long
            // because of 8L. For example, 1,000,000 bytes over 300,000 ticks at timescale 30,000
            // (10 s) gives 800,000.
            builder.setBitRate(sizeInFrames * 8L * mdhd.getTimescale() / mdhd.getDuration());
        }
    }

    // single entry
    private <T extends Box> T getSampleEntry() {
        // Returns null without an stsd box, throws for more than one entry, and an empty entry
        // list makes get(0) throw IndexOutOfBoundsException. The unchecked cast moves type
        // mismatches to the caller's assignment.
        STSD stsd = getChild(BoxPath.of("mdia/minf/stbl/stsd"));
        if (stsd != null) {
            List<Box> entries = stsd.getEntries();
            if (entries.size() > 1) {
                throw new IllegalArgumentException("streams with more than one sample description entry currently unsupported");
            }
            return (T) entries.get(0);
        }
        return null;
    }
}
