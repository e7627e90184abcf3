/*
 * Builds a QuickTime movie of one JPEG video track, each input file becoming one sample of one
 * unit at timescale 1, so one frame per second. setFiles() must run before write(): it stores the
 * files and takes the frame size from the first file's SOF0 header. write() emits ftyp, then an
 * mdat holding the files, then a moov tree whose chunk offsets assume mdat lays the files back to
 * back, in array order, right after its header. main() runs this over a directory of JPEGs.
 */
package de.lanteno.media.qt.mjpeg;

import com.google.common.base.Preconditions;

import de.lanteno.content.IoSource;
import org.apache.commons.io.IOUtils;
import de.lanteno.content.ByteUnit;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.boxes.DINF;
import de.lanteno.media.isom.boxes.DREF;
import de.lanteno.media.isom.boxes.EDTS;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.EditListEntry;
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
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Date;

public class MjpegMovieWriter {
	
	/**
	 * Must hold at least one file before write(): setFiles() reads files[0] and createStco()
	 * writes offsets[0].
	 */
	private File[] files = new File[0];
	private int width;
	private int height;
	
	/**
	 * Identity transform in the 3x3 movie matrix layout: the first two columns are 16.16 fixed
	 * point (0x00010000 is 1.0) and the last column is 2.30 (0x40000000 is 1.0).
	 */
	private static int[] unityMatrix = {
		0x00010000, 0, 0,
		0, 0x00010000, 0,
		0, 0, 0x40000000
	};

	
	/**
	 * Only the first file is inspected; the track describes every frame with its dimensions.
	 */
	public void setFiles(File[] files) throws IOException {
		this.files = files;
		
		Dimension2 bitmap = readJpegDimensions(files[0]);
		
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}
	
	public void write(OutputStream os) throws IOException {
		// All boxes go through one writer with a 16 KiB buffer over the stream wrapped as a
		// channel.
		ByteWriter writer = new ByteWriter(
				Channels.newChannel(os), 
				(int) ByteUnit.KIBIBYTES.toBytes(16.0));
		
		// Each sample's size is its file length in bytes, cast to int; the same array drives both
		// stsz and the stco offset chain.
		int[] entrySizes = new int[files.length];
		for (int i = 0; i < entrySizes.length; i++) {
			entrySizes[i] = (int) files[i].length();
		}
		
		MovieFile movie = new MovieFile();
		
		// ftyp is written first, so its size is the number of bytes before mdat starts.
		FTYP ftyp = createFtyp(movie);
		ftyp.write(writer);
		
		// mdat precedes moov, so the offsets computed below do not depend on the size of moov,
		// which is built and written last.
		MDAT mdat = createMdat(movie, files);
		mdat.write(writer);
		
		MOOV moov = new MOOV(movie);
		moov.addChild(createMvhd(movie, files.length));
		
		TRAK trak = new TRAK(movie);
		trak.addChild(createTkhd(movie, files.length, width, height));
		
		TAPT tapt = new TAPT(movie);
		tapt.addChild(createClef(movie, width, height));
		tapt.addChild(createProf(movie, width, height));
		tapt.addChild(createEnof(movie, width, height));
		trak.addChild(tapt);
		
		EDTS edts = new EDTS(movie);
		edts.addChild(createElst(movie, files.length));
		trak.addChild(edts);
		
		MDIA mdia = new MDIA(movie);
		mdia.addChild(createMdhd(movie, files.length));
		mdia.addChild(createHdlr(movie, HandlerTypes.VIDEO));
		
		MINF minf = new MINF(movie);
		minf.addChild(createVmhd(movie));
		minf.addChild(createHdlr(movie, HandlerTypes.ALIAS));
		{
			DINF dinf = new DINF(movie);
			dinf.addChild(createDref(movie));
			minf.addChild(dinf);
		}
		{
			STBL stbl = new STBL(movie);
			{
				STSD stsd = new STSD(movie);
				stsd.addChild(createVideoEntry(movie, width, height));
				stbl.addChild(stsd);
			}
			stbl.addChild(createStts(movie, files.length));
			stbl.addChild(createStsc(movie));
			stbl.addChild(createStsz(movie, entrySizes));
			// The first frame starts right after ftyp and the mdat header: for a 20-byte ftyp and
			// an 8-byte mdat header, offset 28.
			stbl.addChild(createStco(movie, 
					ftyp.getSize() + mdat.headerSize(),
					entrySizes));
			minf.addChild(stbl);
		}
		mdia.addChild(minf);
		trak.addChild(mdia);
		moov.addChild(trak);
		moov.write(writer);
		
		writer.close();
	}

	private static FTYP createFtyp(MovieFile movie) {
		FTYP box = new FTYP(movie);
		
		box.setMajorBrand(BoxReader.fromFourCC("qt  "));
		box.setMinorVersion(0x20110700);
		
		box.setCompatibleBrands(new int[] {
			BoxReader.fromFourCC("qt  "),
		});
		
		return box;
	}
	
	private static MDAT createMdat(MovieFile movie, File[] files) {
		MDAT box = new MDAT(movie);
		box.addFiles(files);
		return box;
	}

	private static MVHD createMvhd(MovieFile movie, int n) {
		MVHD box = new MVHD(movie);

		box.setCreationTime(BoxReader.toMacTime(new Date()));
		box.setModificationTime(BoxReader.toMacTime(new Date()));
		// Timescale 1 with duration n makes the movie n seconds long, one second per file.
		box.setTimescale(1);
		box.setDuration(n);
		box.setMatrix(unityMatrix);
		// 2 because the only track takes id 1.
		box.setNextTrackId(2);
		// Rate 1.0 in 16.16 fixed point and volume 1.0 in 8.8.
		box.setRate(0x00010000);
		box.setVolume((short) 0x0100);

		return box;
	}

	private static TKHD createTkhd(MovieFile movie, int n, 
			int width, int height) {
		TKHD box = new TKHD(movie);
		
		// Sets the low four flag bits, covering enabled (0x1), in movie (0x2) and in preview
		// (0x4).
		box.setFlags(0x0F);
		box.setVolume((short) 0);
		box.setDuration(n);
		box.setLayer((short) 0);
		box.setTrackId(1);
		// Track dimensions are 16.16 fixed point: a width of 640 becomes 640 << 16 = 0x02800000.
		box.setWidth(width << 16);
		box.setHeight(height << 16);
		box.setCreationTime(BoxReader.toMacTime(new Date()));
		box.setModificationTime(BoxReader.toMacTime(new Date()));
		box.setAlternateGroup((short) 0);
		box.setMatrix(unityMatrix);
		
		return box;
	}
	
	private static CLEF createClef(MovieFile movie, 
			int width, int height) {
		CLEF box = new CLEF(movie);
		
		box.setWidth(width << 16);
		box.setHeight(height << 16);
		
		return box;
	}
	
	private static PROF createProf(MovieFile movie,
			int width, int height) {
		PROF box = new PROF(movie);
		
		box.setProductionWidth(width << 16);
		box.setProductionHeight(height << 16);
		
		return box;
	}
	
	private static ENOF createEnof(MovieFile movie, 
			int width, int height) {
		ENOF box = new ENOF(movie);
		
		box.setEncodedWidth(width << 16);
		box.setEncodedHeight(height << 16);
		
		return box;
	}
	
	private static ELST createElst(MovieFile movie, int n) {
		ELST box = new ELST(movie);
		
		EditListEntry entry = new EditListEntry();
		// One edit spanning all n units and starting at media time 0 at rate 1.0, so playback maps
		// one to one onto the media.
		entry.setSegmentDuration(n);
		entry.setMediaTime(0L);
		entry.setMediaRateInteger((short) 1);
		entry.setMediaRateFraction((short) 0);
		
		box.setEntries(new EditListEntry[] { entry });
		
		return box;
	}
	
	private static MDHD createMdhd(MovieFile movie, int n) {
		MDHD box = new MDHD(movie);
		
		// Same timescale and duration as mvhd, so movie and media time agree.
		box.setTimescale(1);
		box.setDuration(n);
		box.setCreationTime(BoxReader.toMacTime(new Date()));
		box.setModificationTime(BoxReader.toMacTime(new Date()));
		
		return box;
	}
	
	private static HDLR createHdlr(MovieFile movie,
			int handlerType) {
		HDLR box = new HDLR(movie);
		
		box.setHandlerType(handlerType);
		
		return box;
	}
	
	private static VMHD createVmhd(MovieFile movie) {
		VMHD box = new VMHD(movie);
		
		box.setFlags(1);
		
		return box;
	}
	
	private static DREF createDref(MovieFile movie) {
		DREF box = new DREF(movie);
		
		ALIS child = new ALIS(movie);
		// Flag 0x01 on the data reference means the media data lives in the same file as the
		// movie.
		child.setFlags(0x01);
		
		box.addChild(child);
		
		return box;
	}
	
	private static VideoSampleEntry createVideoEntry(
			MovieFile movie, int width, int height) {
		VideoSampleEntry box = new VideoSampleEntry(
				movie, 
				FourCC.of("jpeg"));
		
		// Sample entry fields are 16-bit; casting keeps the low 16 bits, enough for any JPEG
		// dimension since the SOF0 fields are themselves 16-bit.
		box.setWidth((short) width);
		box.setHeight((short) height);
		box.setFrameCount((short) 1);
		box.setDepth((short) 24);
		box.setCompressorName("Photo - JPEG");
		
		return box;
	}
	
	private static STTS createStts(MovieFile movie, int n) {
		STTS box = new STTS(movie);
		
		// One run: n samples each lasting one unit of the timescale.
		box.setSampleCounts(new int[] { n });
		box.setSampleDeltas(new int[] { 1 });
		
		return box;
	}
	
	private static STSC createStsc(MovieFile movie) {
		STSC box = new STSC(movie);
		
		// From chunk 1 onward every chunk holds one sample using description 1, so there is one
		// chunk per file and stco needs one offset each.
		box.setFirstChunks(new int[] { 1 });
		box.setSamplesPerChunk(new int[] { 1 });
		box.setSampleDescriptionIndices(new int[] { 1 });
		
		return box;
	}
	
	private static STSZ createStsz(MovieFile movie,
			int[] entrySizes) {
		STSZ box = new STSZ(movie);
		
		// Sample size 0 means sizes vary and are taken from the per-entry table.
		box.setSampleSize(0);
		box.setSampleCount(entrySizes.length);
		box.setEntrySizes(entrySizes);
		
		return box;
	}
	
	private static STCO createStco(MovieFile movie,
			long entry, int[] entrySizes) {
		STCO box = new STCO(movie);
		
		int[] offsets = new int[entrySizes.length];
		// Offsets chain by adding each previous file's length: a start of 28 with sizes 1000,
		// 1200, 900 gives 28, 1028, 2228, each held as a 32-bit int.
		offsets[0] = (int) entry;
		
		for (int i = 1; i < offsets.length; i++) {
			offsets[i] = offsets[i - 1] + entrySizes[i - 1];
		}
		
		box.setChunkOffsets(offsets);
		
		return box;
	}

	private static Dimension2 readJpegDimensions(File file) 
			throws IOException {
		IoSource content = FileUtils.toContent(file);
		
		ByteReader reader = new ByteReader(
				(SeekableByteChannel) content.openReadChannel(),
				(int) ByteUnit.KIBIBYTES.toBytes(16.0));
		
		try {
			int bytes = 0;
			
			// The file must open with the SOI marker FFD8; the mask undoes sign extension of the
			// short.
			short c0 = reader.readShort();
			if ((c0 & 0x00FFFF) != 0x00FFD8) {
				throw new IllegalArgumentException(
						"not a valid jpeg image");
			}
			
			// skip segments until the SOF0 marker
			for (short c = reader.readShort();
					(c & 0x00FFFF) != 0x00FFC0;
					c = reader.readShort()) {
				// Each segment length includes its own two length bytes, so only size - 2 remain
				// to skip; this assumes every marker before SOF0 carries a length.
				int size = reader.readShort() & 0x00FFFF;
				reader.skip(size - 2);
			}
			
			// After the SOF0 marker come the segment length and the sample precision byte, then
			// height and width, each unsigned 16-bit.
			reader.readShort();
			reader.readByte();
			int height = reader.readShort() & 0x00FFFF;
			int width = reader.readShort() & 0x00FFFF;
			return new Dimension2(width, height);
		}
		finally {
			reader.close();
		}
	}
	
	@SneakyThrows
	public static void main(String[] args) {
		Preconditions.checkArgument(args.length == 2);
		
		File outFile = new File(args[0]);
		File inPath = new File(args[1]);
		Preconditions.checkArgument(inPath.isDirectory());
		
		File[] files = inPath.listFiles(new JpegFileFilter());
		// Frames follow the sorted path order of the files.
		Arrays.sort(files);
		
		MjpegMovieWriter writer = new MjpegMovieWriter();
		writer.setFiles(files);
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(outFile);
			writer.write(os);
		}
		finally {
			// Closes the stream whether or not write() fails, ignoring errors on close.
			IOUtils.closeQuietly(os);
		}
	}
}
