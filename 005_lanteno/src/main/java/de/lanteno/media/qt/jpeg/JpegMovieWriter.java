/*
 * Builds a QuickTime movie whose one video track plays a list of JPEG files as frames, one frame
 * per second. setFiles must run first: it stores the files and reads width and height from the
 * first file's baseline frame header. write then emits ftyp, an mdat to which each file is added
 * in order, and finally a moov tree whose sample tables index those bytes: sample sizes come from
 * file lengths, and chunk offsets add up from the end of the mdat header. main passes a directory
 * and an output file to these two calls.
 */
package de.lanteno.media.qt.jpeg;

import com.google.common.base.Preconditions;

import de.lanteno.util.ByteSize;
import de.lanteno.util.Closeables;
import de.lanteno.util.Content;
import de.lanteno.util.filevolume.FileVolume;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.Mp4Util;
import de.lanteno.media.isom.boxes.DINF;
import de.lanteno.media.isom.boxes.DREF;
import de.lanteno.media.isom.boxes.EDTS;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.ElstEntry;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.HandlerTypes;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MDHD;
import de.lanteno.media.isom.boxes.MDIA;
import de.lanteno.media.isom.boxes.MINF;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.STBL;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSD;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.isom.boxes.VMHD;
import de.lanteno.media.qt.boxes.ALIS;
import de.lanteno.media.qt.boxes.CLEF;
import de.lanteno.media.qt.boxes.ENOF;
import de.lanteno.media.qt.boxes.PROF;
import de.lanteno.media.qt.boxes.TAPT;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Date;

public class JpegMovieWriter {

    /**
     * Frames in playback order; the empty default means write produces no samples unless setFiles
     * runs.
     */
    private File[]    files               = new File[0];
    /**
     * Pixel width from the first file's frame header; all frames are assumed to share it.
     */
    private int       width;
    private int       height;

    //@formatter:off
    private static int[] unityMatrix      = new int[] { 0x00010000,0,0,
                                                        0,0x00010000,0,
                                                        0,0,0x40000000 };
    //@formatter:on

    public void setFiles(File[] files) throws IOException {
        this.files = files;

        // Only the first file is measured, so an empty array throws here.
        Dimension2 size = readJpegSize(files[0]);
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    public void write(SeekableByteChannel channel) throws IOException {
        // Output goes through a 16 KiB buffered writer.
        DataWriter out = new DataWriter(channel, (int) ByteSize.KIBIBYTES.toBytes(16.0));

        int[] sampleSizes = new int[files.length];
        // Each sample size is the file length cast to int, so it must fit in 32 bits.
        for (int i = 0; i < sampleSizes.length; i++)
            sampleSizes[i] = (int) files[i].length();

        // One header instance is shared by every box built below.
        BoxHeader header = new BoxHeader();

        // ftyp is written first, then the mdat header and the files. The chunk offsets computed
        // later rely on exactly this layout.
        FTYP ftyp = createFtyp(header);
        ftyp.writeTo(out);

        MDAT mdat = new MDAT(header);
        mdat.writeHeader(out);
        for (File file : files)
            mdat.addFile(file);
        mdat.finish();

        // moov is assembled in memory after the media data and written last, once all sizes are
        // known.
        MOOV moov = new MOOV(header);

        // Duration is the frame count; with timescale 1 and a sample delta of 1, 30 files give 30
        // seconds.
        MVHD mvhd = createMvhd(header, files.length);
        moov.addChild(mvhd);

        TRAK trak = new TRAK(header);

        TKHD tkhd = createTkhd(header, files.length, width, height);
        trak.addChild(tkhd);

        // The three aperture boxes all get the same full frame size.
        TAPT tapt = new TAPT(header);
        CLEF clef = createClef(header, width, height);
        tapt.addChild(clef);
        PROF prof = createProf(header, width, height);
        tapt.addChild(prof);
        ENOF enof = createEnof(header, width, height);
        tapt.addChild(enof);
        trak.addChild(tapt);

        // A single edit covers the whole track duration.
        EDTS edts = new EDTS(header);
        ELST elst = createElst(header, files.length);
        edts.addChild(elst);
        trak.addChild(edts);

        MDIA mdia = new MDIA(header);
        MDHD mdhd = createMdhd(header, files.length);
        mdia.addChild(mdhd);
        // The media handler is video; a second handler of type DATA goes into minf below.
        HDLR hdlr = createHdlr(header, HandlerTypes.VIDEO);
        mdia.addChild(hdlr);

        MINF minf = new MINF(header);
        VMHD vmhd = createVmhd(header);
        minf.addChild(vmhd);
        hdlr = createHdlr(header, HandlerTypes.DATA);
        minf.addChild(hdlr);
        DINF dinf = new DINF(header);
        DREF dref = createDref(header);
        dinf.addChild(dref);
        minf.addChild(dinf);

        // The sample table has one sample per chunk, so each frame gets its own stco offset.
        STBL stbl = new STBL(header);
        STSD stsd = new STSD(header);
        VideoSampleEntry entry = createVideoEntry(header, width, height);
        stsd.addChild(entry);
        stbl.addChild(stsd);
        STTS stts = createStts(header, files.length);
        stbl.addChild(stts);
        STSC stsc = createStsc(header);
        stbl.addChild(stsc);
        STSZ stsz = createStsz(header, sampleSizes);
        stbl.addChild(stsz);
        // The first frame starts right after ftyp and the mdat header.
        STCO stco = createStco(header, ftyp.getSize() + mdat.getHeaderSize(), sampleSizes);
        stbl.addChild(stco);
        minf.addChild(stbl);
        mdia.addChild(minf);
        trak.addChild(mdia);
        moov.addChild(trak);

        // moov goes after the mdat payload, so readers find the index at the end of the file.
        moov.writeTo(out);

        out.close();
    }

    private static FTYP createFtyp(BoxHeader header) {
        FTYP ftyp = new FTYP(header);
        ftyp.setMajorBrand(Mp4Util.fourCc("qt  "));
        ftyp.setMinorVersion(0x20110700);
        ftyp.setCompatibleBrands(new int[] { Mp4Util.fourCc("qt  ") });

        return ftyp;
    }

    private static MVHD createMvhd(BoxHeader header, int duration) {
        MVHD mvhd = new MVHD(header);
        mvhd.setCreationTime(Mp4Util.toMp4Time(new Date()));
        mvhd.setModificationTime(Mp4Util.toMp4Time(new Date()));
        mvhd.setTimescale(1);
        mvhd.setDuration(duration);
        mvhd.setMatrix(unityMatrix);
        // Track ID 1 is the only one used, so the next free ID is 2.
        mvhd.setNextTrackId(2);
        mvhd.setRate(0x00010000);
        mvhd.setVolume((short) 0x0100);

        return mvhd;
    }

    private static TKHD createTkhd(BoxHeader header, int duration, int width, int height) {
        TKHD tkhd = new TKHD(header);
        tkhd.setFlags(0x0f);
        tkhd.setVolume((short) 0);
        tkhd.setDuration(duration);
        tkhd.setLayer((short) 0);
        tkhd.setTrackId(1);
        // The size goes in 16.16 fixed point, e.g. 640 << 16 = 0x02800000; values of 32768 or more
        // would reach the sign bit.
        tkhd.setWidth(width << 16);
        tkhd.setHeight(height << 16);
        tkhd.setCreationTime(Mp4Util.toMp4Time(new Date()));
        tkhd.setModificationTime(Mp4Util.toMp4Time(new Date()));
        tkhd.setAlternateGroup((short) 0);
        tkhd.setMatrix(unityMatrix);

        return tkhd;
    }

    private static CLEF createClef(BoxHeader header, int width, int height) {
        CLEF clef = new CLEF(header);
        clef.setWidth(width << 16);
        clef.setHeight(height << 16);

        return clef;
    }

    private static PROF createProf(BoxHeader header, int width, int height) {
        PROF prof = new PROF(header);
        prof.setWidth(width << 16);
        prof.setHeight(height << 16);

        return prof;
    }

    private static ENOF createEnof(BoxHeader header, int width, int height) {
        ENOF enof = new ENOF(header);
        enof.setEncodedWidth(width << 16);
        enof.setEncodedHeight(height << 16);

        return enof;
    }

    private static ELST createElst(BoxHeader header, int duration) {
        ELST elst = new ELST(header);

        ElstEntry entry = new ElstEntry();
        entry.setSegmentDuration(duration);
        // The edit starts at media time 0 and plays at the rate 0x00010000 for the whole duration.
        entry.setMediaTime(0L);
        entry.setMediaRate(0x00010000);
        elst.setEntries(new ElstEntry[] { entry });

        return elst;
    }

    private static MDHD createMdhd(BoxHeader header, int duration) {
        MDHD mdhd = new MDHD(header);
        // The media timescale matches mvhd, so track and media durations are both counted in
        // frames.
        mdhd.setTimescale(1);
        mdhd.setDuration(duration);
        mdhd.setCreationTime(Mp4Util.toMp4Time(new Date()));
        mdhd.setModificationTime(Mp4Util.toMp4Time(new Date()));

        return mdhd;
    }

    private static HDLR createHdlr(BoxHeader header, int handlerType) {
        HDLR hdlr = new HDLR(header);
        hdlr.setHandlerType(handlerType);

        return hdlr;
    }

    private static VMHD createVmhd(BoxHeader header) {
        VMHD vmhd = new VMHD(header);
        vmhd.setFlags(1);

        return vmhd;
    }

    private static DREF createDref(BoxHeader header) {
        DREF dref = new DREF(header);
        // A single alis entry with flag 1 and no payload; its size stays at the header alone.
        ALIS alis = new ALIS(header);
        alis.setFlags(1);
        dref.addChild(alis);

        return dref;
    }

    private static VideoSampleEntry createVideoEntry(BoxHeader header, int width, int height) {
        VideoSampleEntry entry = new VideoSampleEntry(header, BoxType.of("jpeg"));
        // The casts keep the low 16 bits, which is as much as the JPEG frame header supplies.
        entry.setWidth((short) width);
        entry.setHeight((short) height);
        entry.setFrameCount((short) 1);
        entry.setDepth((short) 24);
        entry.setCompressorName("Photo - JPEG");

        return entry;
    }

    private static STTS createStts(BoxHeader header, int sampleCount) {
        STTS stts = new STTS(header);
        // One run: sampleCount samples, each lasting 1 timescale unit.
        stts.setSampleCounts(new int[] { sampleCount });
        stts.setSampleDeltas(new int[] { 1 });

        return stts;
    }

    private static STSC createStsc(BoxHeader header) {
        STSC stsc = new STSC(header);
        // All three columns are 1, so each chunk holds one sample described by the first sample
        // entry.
        stsc.setEntries(new int[] { 1 }, new int[] { 1 }, new int[] { 1 });

        return stsc;
    }

    private static STSZ createStsz(BoxHeader header, int[] sampleSizes) {
        STSZ stsz = new STSZ(header);
        // A uniform size of 0 means the per-sample size table is used.
        stsz.setUniformSize(0);
        stsz.setSampleSizes(sampleSizes);

        return stsz;
    }
    
    private static STCO createStco(BoxHeader header, long offset, int[] sampleSizes) {
        STCO stco = new STCO(header);
        // One offset per sample, added up: start 40 with sizes [1000, 1200, 900] gives [40, 1040,
        // 2240].
        long[] chunkOffsets = new long[sampleSizes.length];
        // An empty size array throws here; setFiles already requires at least one file.
        chunkOffsets[0] = (int) offset;
        for (int i = 1; i < sampleSizes.length; i++)
            chunkOffsets[i] = chunkOffsets[i - 1] + sampleSizes[i - 1];
        stco.setChunkOffsets(chunkOffsets);
       
        return stco;
    }
    
    private static Dimension2 readJpegSize(File file) throws IOException {
        Content content = FileVolume.open(file);

        DataReader buf = new DataReader((SeekableByteChannel) content.getChannel(),
                (int) ByteSize.KIBIBYTES.toBytes(16.0));

        boolean found = false;
        int width = 0;
        int height = 0;

        try {
            // The file must begin with the JPEG start-of-image marker 0xFFD8.
            int marker = buf.readShort() & 0xffff;

            if (marker != 0xffd8)
                throw new IllegalArgumentException("not a valid jpeg image");

            marker = buf.readShort();

            // skip segments until the baseline start-of-frame marker
            while ((marker & 0xffff) != 0xffc0) {
                // The segment length counts its own two bytes, so a length of 16 skips 14 more
                // bytes.
                int length = buf.readShort() & 0xffff;

                buf.skip(length - 2);

                // The loop stops only at marker 0xFFC0; a file without one reads until the reader
                // fails.
                marker = buf.readShort();
            }

            // The length and the precision byte are read only to move on to the dimensions.
            int length = buf.readShort();
            buf.readByte();
            // The frame header stores height before width, each as an unsigned 16-bit value.
            height = buf.readShort() & 0xffff;
            width = buf.readShort() & 0xffff;
        } finally {
            // The reader is closed even when the marker check throws.
            buf.close();
        }

        return new Dimension2(width, height);
    }

    @SneakyThrows
    public static void main(String[] args) {
        // Takes exactly two arguments: the output movie file, then the directory of frames.
        Preconditions.checkArgument(args.length == 2);

        File defFile = new File(args[0]);
        File dir = new File(args[1]);
        Preconditions.checkArgument(dir.isDirectory());

        File[] files = dir.listFiles(new JpegFileFilter());
        // Frames are ordered by File's natural ordering, which compares path names.
        Arrays.sort(files);

        JpegMovieWriter jw = new JpegMovieWriter();
        jw.setFiles(files);

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(defFile);
            jw.write(out.getChannel());
        } finally {
            // The stream is closed even if writing fails.
            Closeables.closeQuietly(out);
        }
    }
}
