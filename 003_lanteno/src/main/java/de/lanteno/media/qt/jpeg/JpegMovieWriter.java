/*
 * Builds a QuickTime movie from a list of JPEG files, with one frame per file and each frame
 * lasting one second. setFiles must be called first: it stores the files and takes the frame size
 * from the first one. writeMovie then writes an ftyp box, then an mdat box holding the raw file
 * bytes in list order, then a moov tree whose sample tables point back into that mdat. Each create
 * helper builds one box, and main feeds in a sorted directory of .jpg and .jpeg files.
 */
package de.lanteno.media.qt.jpeg;

import com.google.common.base.Preconditions;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Closeables2;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.DINF;
import de.lanteno.media.isom.boxes.DREF;
import de.lanteno.media.isom.boxes.EDTS;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.HDLR;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Date;

public class JpegMovieWriter {

	private File[] files = new File[0];
	private int width, height;

	/**
	 * Identity transform: 65536 is 1.0 in 16.16 fixed point, and 1073741824 is 1.0 in the 2.30
	 * format used for the last matrix column.
	 */
	private static int[] unityMatrix = {65536, 0, 0, 0, 65536, 0, 0, 0, 1073741824};

	public void setFiles(File[] files) throws IOException {
		this.files = files;

		// Only the first file is measured, and every frame is declared with that width and height,
		// so the inputs should share one size.
		Dimension2 dimensions = readJpegSize(files[0]);
		this.width = dimensions.getWidth();
		this.height = dimensions.getHeight();
	}

	public void writeMovie(SeekableByteChannel channel) throws IOException {

		BoxWriter writer = new BoxWriter(channel, (int)ByteUnit.KIBIBYTES.toBytes(16.0));

		int[] sizes = new int[files.length];
		for(int i = 0; i < sizes.length; i++) {
			// File lengths are taken before writing so stsz and stco can be built after the data
			// is written. Each file must be small enough for its length to fit in an int.
			sizes[i] = (int)files[i].length();
		}

		IsomFile isom = new IsomFile();
		FTYP ftyp = createFtyp(isom);
		// ftyp is written first, so its total size is the byte position where the mdat header
		// starts.
		ftyp.write(writer);

		MDAT mdat = new MDAT(isom);
		// mdat is opened, filled and closed before moov is built, so the movie index follows the
		// media data in the file.
		mdat.begin(writer);
		for(File f : files){
			mdat.append(f);
		}
		mdat.finish();

		MOOV moov = new MOOV(isom);

		// All durations use timescale 1, so the movie lasts files.length seconds; for example, 30
		// files give a duration of 30.
		moov.addChild(createMvhd(isom, files.length));

		TRAK trak = new TRAK(isom);
		trak.addChild(createTkhd(isom, files.length, width, height));

		TAPT tapt = new TAPT(isom);
		tapt.addChild(createClef(isom, width, height));
		tapt.addChild(createProf(isom, width, height));
		tapt.addChild(createEnof(isom, width, height));
		trak.addChild(tapt);

		EDTS edts = new EDTS(isom);
		edts.addChild(createElst(isom, files.length));
		trak.addChild(edts);

		MDIA mdia = new MDIA(isom);
		mdia.addChild(createMdhd(isom, files.length));
		mdia.addChild(createHdlr(isom, HDLR.HandlerTypes.VIDEO));

		MINF minf = new MINF(isom);
		minf.addChild(createVmhd(isom));
		minf.addChild(createHdlr(isom, HDLR.HandlerTypes.ALIAS));

		DINF dinf = new DINF(isom);
		dinf.addChild(createDref(isom));
		minf.addChild(dinf);

		STBL stbl = new STBL(isom);

		STSD stsd = new STSD(isom);
		stsd.addChild(createVideoSampleEntry(isom, width, height));
		stbl.addChild(stsd);

		stbl.addChild(createStts(isom, files.length));
		stbl.addChild(createStsc(isom));
		stbl.addChild(createStsz(isom, sizes));

		// The first frame starts right after the ftyp box and the mdat header. For example, a
		// 20-byte ftyp and an 8-byte mdat header put it at byte 28.
		long offset = ftyp.totalSize() + mdat.headerSize();
		stbl.addChild(createStco(isom, offset, sizes));

		minf.addChild(stbl);
		mdia.addChild(minf);
		trak.addChild(mdia);
		moov.addChild(trak);

		// moov is written last, and its children appear in the order they were added above.
		moov.write(writer);

		writer.close();
	}

	private static FTYP createFtyp(IsomFile isom) {
		FTYP ftyp = new FTYP(isom);
		ftyp.setMajorBrand(BoxUtils.fourCcToInt("qt  "));
		ftyp.setMinorVersion(537986816);
		ftyp.setCompatibleBrands(new int[]{BoxUtils.fourCcToInt("qt  ")});
		return ftyp;
	}

	private static MVHD createMvhd(IsomFile isom, int duration) {
		MVHD mvhd = new MVHD(isom);
		mvhd.setCreationTime(BoxUtils.toMacTime(new Date()));
		mvhd.setModificationTime(BoxUtils.toMacTime(new Date()));
		mvhd.setTimescale(1);
		mvhd.setDuration((long) duration);
		mvhd.setMatrix(unityMatrix);
		mvhd.setNextTrackId(2);
		// 1 << 16 is a playback rate of 1.0 in 16.16 fixed point, and volume 256 is 1.0 in 8.8.
		mvhd.setRate(1 << 16);
		mvhd.setVolume((short) 256);

		return mvhd;
	}

	private static TKHD createTkhd(IsomFile isom, int duration, int width, int height){
		TKHD tkhd = new TKHD(isom);
		tkhd.setFlags(15);
		tkhd.setVolume((short)0);
		tkhd.setDuration((long) duration);
		tkhd.setLayer((short)0);
		tkhd.setTrackId(1);
		// Track size is stored in 16.16 fixed point; for example, a width of 640 becomes 41943040.
		tkhd.setWidth(width << 16);
		tkhd.setHeight(height << 16);
		tkhd.setCreationTime(BoxUtils.toMacTime(new Date()));
		tkhd.setModificationTime(BoxUtils.toMacTime(new Date()));
		tkhd.setAlternateGroup((short)0);
		tkhd.setMatrix(unityMatrix);

		return tkhd;
	}

	private static CLEF createClef(IsomFile isom, int width, int height){
		CLEF clef = new CLEF(isom);
		clef.setWidth(width << 16);
		clef.setHeight(height << 16);
		return clef;
	}

	private static PROF createProf(IsomFile isom, int width, int height){
		PROF prof = new PROF(isom);
		prof.setWidth(width << 16);
		prof.setHeight(height << 16);
		return prof;
	}

	private static ENOF createEnof(IsomFile isom, int width, int height){
		ENOF enof = new ENOF(isom);
		enof.setStartOffset(width << 16);
		enof.setEndOffset(height << 16);
		return enof;
	}

	/**
	 * Creates the edit list.
	 * One Entry.
	 */
	private static ELST createElst(IsomFile isom, int duration){
		ELST elst = new ELST(isom);

		ELST.Entry entry = new ELST.Entry();
		// One edit covers the whole media from time 0 at normal rate, so every frame is played.
		entry.setSegmentDuration(duration);
		entry.setMediaTime(0L);
		entry.setMediaRate(1 << 16);

		elst.setEntries(new ELST.Entry[]{entry});
		return elst;
	}

	private static MDHD createMdhd(IsomFile isom, final int duration) {
		MDHD mdhd = new MDHD(isom);
		mdhd.setTimescale(1);
		mdhd.setDuration(duration);
		mdhd.setCreationTime(BoxUtils.toMacTime(new Date()));
		mdhd.setModificationTime(BoxUtils.toMacTime(new Date()));
		return mdhd;
	}

	private static HDLR createHdlr(IsomFile isom, int handlerType) {
		HDLR handler = new HDLR(isom);
		handler.setHandlerType(handlerType);
		return handler;
	}

	private static VMHD createVmhd(IsomFile isom) {
		VMHD vmhd = new VMHD(isom);
		vmhd.setFlags(1);
		return vmhd;
	}

	private static DREF createDref(IsomFile isom) {
		DREF dref = new DREF(isom);

		ALIS alis = new ALIS(isom);
		// Flag 1 marks the media data as held in this same file rather than in a referenced one.
		alis.setFlags(1);

		dref.addChild(alis);
		return dref;
	}

	private static VideoSampleEntry createVideoSampleEntry(IsomFile isom, int width, int height) {
		VideoSampleEntry entry = new VideoSampleEntry(isom, BoxType.fromString("jpeg"));

		// Sample entry dimensions are 16-bit, so values above 32767 wrap when cast.
		entry.setWidth((short) width);
		entry.setHeight((short) height);
		entry.setFrameCount((short) 1);
		entry.setDepth((short) 24);
		entry.setCompressorName("Photo - JPEG");

		return entry;
	}

	private static STTS createStts(IsomFile isom, int sampleCount) {
		STTS stts = new STTS(isom);
		// A single run: all sampleCount frames each last one unit of the timescale-1 media clock.
		stts.setSampleCounts(new int[]{sampleCount});
		stts.setSampleDeltas(new int[]{1});
		return stts;
	}

	private static STSC createStsc(IsomFile isom) {
		STSC stsc = new STSC(isom);
		// A single table entry whose values are all 1. Together with the one chunk offset per file
		// built below, this gives each file its own chunk.
		stsc.setTables(new int[]{1}, new int[]{1}, new int[]{1});
		return stsc;
	}

	private static STSZ createStsz(IsomFile isom, int[] sizes) {
		STSZ stsz = new STSZ(isom);
		// A sample size of 0 means sizes vary, so they are taken from the per-entry table, which
		// holds one length per file.
		stsz.setSampleSize(0);
		stsz.setEntrySizes(sizes);
		return stsz;
	}

	private static STCO createStco(IsomFile isom, long startOffset, int[] sizes) {
		STCO stco = new STCO(isom);
		long[] offsets = new long[sizes.length];
		offsets[0] = (int) startOffset;
		for (int i = 1; i < sizes.length; i++) {
			// Frames are packed back to back in mdat, so each offset is the previous offset plus
			// the previous size. For example, a start of 28 with sizes 1000, 1200 and 900 gives
			// offsets 28, 1028 and 2228.
			offsets[i] = offsets[i - 1] + sizes[i - 1];
		}
		stco.setChunkOffsets(offsets);

		return stco;
	}

	/**
	 * Reads the frame size from the first SOF0 segment of a JPEG file.
	 */
	private static Dimension2 readJpegSize(File file) throws IOException {
		ChannelSource src = FileHelper.toContent(file);

		BoxReader reader = new BoxReader((SeekableByteChannel) src.openChannel(), (int) ByteUnit.KIBIBYTES.toBytes(16.0));
		try {
			// Masking with 0xFFFF turns the signed short into its unsigned marker value, and a
			// JPEG must start with the SOI marker 0xFFD8.
			if (((reader.readShort() & 0xFFFF) != 0xffd8)) {
				throw new IllegalArgumentException("not a valid jpeg image");
			}

			short segment = reader.readShort();
			while ((segment & 0xFFFF) != 0xffc0) {
				// A segment's 16-bit length includes its own two length bytes, so skipping length
				// - 2 reaches the next marker.
				int length = reader.readShort() & 0xFFFF;
				reader.skip(length - 2);
				segment = reader.readShort();
			}
			// Inside SOF0, the segment length and the sample precision byte are skipped; the frame
			// header stores height before width.
			reader.readShort();
			reader.readByte();
			int h = reader.readShort() & 0xFFFF;
			int w = reader.readShort() & 0xFFFF;
			return new Dimension2(w, h);

		} finally {
			// The channel is closed both when the size is returned and when an exception is
			// thrown.
			reader.close();
		}
	}

	@SneakyThrows
	public static void main(String[] args) {

		Preconditions.checkArgument(args.length == 2);

		File targetFile = new File(args[0]);
		File containerDir = new File(args[1]);

		// args[0] is the output movie file and args[1] the directory of frames; any other argument
		// count, or a non-directory, fails these checks.
		Preconditions.checkArgument(containerDir.isDirectory());

		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name) {
				String ext = FileHelper.getExtension(name);
				// Names without an extension are rejected, and jpg and jpeg match in any letter
				// case.
				if(ext == null){
					return false;
				}
				return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
			}
		};

		// Frames follow the sorted file names; an empty directory fails in setFiles.
		File[] files = containerDir.listFiles(filter);
		Arrays.sort(files);

		JpegMovieWriter mw = new JpegMovieWriter();
		mw.setFiles(files);

		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(targetFile);
			mw.writeMovie(fos.getChannel());
		}finally{
			// The output stream is closed even if writing the movie fails.
			Closeables2.closeQuietly(fos);
		}
	}
}
