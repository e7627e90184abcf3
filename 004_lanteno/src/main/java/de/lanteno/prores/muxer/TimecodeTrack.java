/*
 * Builds the QuickTime timecode track, a trak whose media holds one 4-byte sample (the start frame
 * number) described by a tmcd sample entry. configure sets the tkhd sizes and adds an edit list,
 * mdhd, a timecode handler and a minf with generic media header, data reference and sample table.
 * finish calls configure, writes the sample into a new mdat chunk, fills stts, stsc, stsz and
 * stco, and ends with fixupTables. finish must run while mdat is open for writing, and only once,
 * because fixupTables marks the track closed.
 */
package de.lanteno.prores.muxer;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.StreamPipeline;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.time.MediaTime;
import de.lanteno.media.av.time.Rational;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.media.isom.BoxPredicates;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.IsomUtil;
import de.lanteno.media.isom.boxes.ChunkWriter;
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

class TimecodeTrack
		extends Track<MediaStream> {

	private MDAT mdat3;
	private TKHD tkhd3;
	private STTS stts;
	private STSC stsc;
	private STSZ stsz;
	private STCO stco;
	/**
	 * Holds the time base of the shared video stream, looked up again in configure; it gives the
	 * media timescale and the unit of the stts duration.
	 */
	private Rational timecodeRef2;
	private final Timecode timecodeInfo;
	private final MediaTime timecodeFormat;

	TimecodeTrack(int trackId, MediaStream sample, StreamPipeline pipeline, IsomFile file, Timecode timecodeInfo, MediaTime timecodeFormat) {
		super(trackId, sample, pipeline, file);
		this.timecodeInfo = timecodeInfo;
		this.timecodeFormat = timecodeFormat;
	}

	@Override
	void configure() {
		mdat3 = (MDAT) file.find(BoxPredicates.ofPath("mdat"));

		timecodeRef2 = (Rational) pipeline.getTimeBases().lookup(sample.getStreamId());

		// tkhd sizes are 16.16 fixed point: the video width is shifted left 16, e.g. 1920 becomes
		// 0x07800000, and the height is a fixed value in the same layout.
		int flags = sample.getWidth() << 16;
		tkhd3 = (TKHD) trak.find(BoxPredicates.ofPath("tkhd"));
		tkhd3.setWidth(flags);
		tkhd3.setHeight(0x00140000);
		tkhd3.setModificationTime(IsomUtil.toMacTime(new Date()));

		trak.addChild(createEdts());

		MDIA mdia = new MDIA(file);
		mdia.addChild(createMdhd());
		mdia.addChild(createHdlr());
		mdia.addChild(createMinf());
		trak.addChild(mdia);
	}

	private EDTS createEdts() {
		EDTS edts = new EDTS(file);

		ELST elst2 = new ELST(file);
		EditListEntry entry = new EditListEntry();
		// The segment duration starts at 0; fixupTables later sets it to the track duration in the
		// movie timescale.
		entry.setSegmentDuration(0L);
		entry.setMediaTime(0L);
		entry.setMediaRate(0x00010000);
		elst2.setEntries(new EditListEntry[] { entry });

		edts.addChild(elst2);
		return edts;
	}

	private MDHD createMdhd() {
		MDHD mdhd2 = new MDHD(file);

		Date now = new Date();
		mdhd2.setCreationTime(IsomUtil.toMacTime(now));
		mdhd2.setModificationTime(IsomUtil.toMacTime(now));
		// The media timescale is the denominator of the track time base; fixupTables fills in the
		// duration.
		mdhd2.setTimescale(timecodeRef2.getDenominator());
		mdhd2.setDuration(0L);
		mdhd2.setLanguage((short) 0);
		mdhd2.setQuality((short) 0);
		return mdhd2;
	}

	private HDLR createHdlr() {
		HDLR hdlr3 = new HDLR(file);
		hdlr3.setHandlerType(HandlerTypes.TIMECODE);
		hdlr3.setName("Time Code Handler".getBytes(StandardCharsets.US_ASCII));
		return hdlr3;
	}

	private MINF createMinf() {
		MINF minf2 = new MINF(file);
		GMHD gmhd2 = new GMHD(file);
		GMIN gmin2 = new GMIN(file);
		gmin2.setFlags(0);
		gmin2.setGraphicsMode((short) 0x40);
		gmin2.setOpColor(new short[] { (short) 0x8000, (short) 0x8000, (short) 0x8000 });
		gmin2.setBalance((short) 0);
		gmhd2.addChild(gmin2);
		TCMI.TMCD _tmcd = new TCMI.TMCD(file);
		TCMI tcmi = new TCMI(file);
		tcmi.setFlags(0);
		tcmi.setTextFont((short) 0x16);
		tcmi.setTextFace((short) 0);
		tcmi.setTextSize((short) 0xC);
		tcmi.setTextColor(0L);
		tcmi.setBackgroundColor(0xffff_ffff_ffffL);
		tcmi.setFontName("Courier".getBytes(StandardCharsets.US_ASCII));
		_tmcd.addChild(tcmi);
		gmhd2.addChild(_tmcd);
		minf2.addChild(gmhd2);

		HDLR hdlr4 = new HDLR(file);
		hdlr4.setHandlerType(HandlerTypes.DATA);
		hdlr4.setName("Data Handler".getBytes(StandardCharsets.US_ASCII));
		minf2.addChild(hdlr4);

		DINF dinf2 = new DINF(file);
		DREF dref2 = new DREF(file);
		ALIS alis = new ALIS(file);
		alis.setFlags(1);
		dref2.addChild(alis);
		dinf2.addChild(dref2);
		minf2.addChild(dinf2);

		STBL stbl2 = new STBL(file);
		STSD stsd2 = new STSD(file);

		TMCD tmcd = new TMCD(file);
		tmcd.setDataReferenceIndex((short) 1);
		tmcd.setFlags(timecodeFlags(timecodeInfo.getFlags()));
		// A 1/25 time base gives timescale 25, frame duration 1 and frame count 25; 1001/30000 gives
		// 30000, 1001 and the rounded rate 30.
		tmcd.setTimescale(timecodeInfo.getTimeBase().getDenominator());
		tmcd.setFrameDuration(timecodeInfo.getTimeBase().getNumerator());
		tmcd.setFrameCount((byte) Math.round((double) timecodeInfo.getTimeBase().getDenominator()
				/ timecodeInfo.getTimeBase().getNumerator()));
		stsd2.addChild(tmcd);
		stbl2.addChild(stsd2);

		// The four table boxes are kept in fields so finish can fill them.
		stts = new STTS(file);
		stbl2.addChild(stts);
		stsc = new STSC(file);
		stbl2.addChild(stsc);
		stsz = new STSZ(file);
		stbl2.addChild(stsz);
		stco = new STCO(file);
		stbl2.addChild(stco);
		minf2.addChild(stbl2);
		return minf2;
	}

	/**
	 * ORs one bit per known flag: drop frame 0x01, 24-hour max 0x02, negative times 0x04, so drop
	 * frame plus 24-hour gives 0x03; null, empty or other flags add nothing, and duplicates change
	 * nothing.
	 */
	private int timecodeFlags(TimecodeFlag... flags) {
		if (flags == null || flags.length == 0) {
			return 0;
		}
		int flagsInt = 0;
		for (TimecodeFlag f : flags) {
			switch (f) {
			case TC_DROP_FRAME:
				flagsInt |= 0x01;
				break;
			case TC_24_HOUR_MAX:
				flagsInt |= 0x02;
				break;
			case TC_NEG_TIMES_OK:
				flagsInt |= 0x04;
				break;
			default:
				break;
			}
		}
		return flagsInt;
	}

	void finish() {

		// A closed track has already been finalized, so a second finish fails here.
		Preconditions.checkState(!closed, "track is closed");

		// The box tree is built here because this track is not in the muxer's track list, whose
		// configure loop it therefore misses.
		configure();

		// Adds one sample lasting the timecode duration in track units, e.g. 10 s at 1/25 gives
		// 250; checkedCast throws if the value exceeds an int.
		stts.addSampleDuration(Ints.checkedCast(timecodeFormat.rescale(timecodeRef2).value));
		stsc.setSamplesPerChunk(1);
		ChunkWriter chunkOffsets = mdat3.newChunk();
		// Each chunk offset the writer reports becomes an stco entry.
		chunkOffsets.onChunkOffset(offset -> stco.addChunkOffset(offset));

		FrameBuilder fb = new FrameBuilder();
		long frameCount = timecodeInfo.getStartFrame();
		// ByteBuffer defaults to big-endian, so the start frame is stored as a big-endian 32-bit
		// int; checkedCast throws for a start frame beyond int range.
		ByteBuffer tcBytes = ByteBuffer.wrap(new byte[4]);
		tcBytes.asIntBuffer().put(Ints.checkedCast(frameCount));
		fb.setData(tcBytes);
		fb.setType(MediaType.DATA);
		AvProfiler tcSample = fb.build();
		chunkOffsets.addSample(tcSample);
		tcSample.release();
		ChunkWriter.closeChunk(chunkOffsets);

		stsc.addChunkBytes(4L);

		// Sets a fixed sample size of 4, matching the int written above.
		stsz.setSampleSize(4);
		stsz.setEntries(new int[] { 1 });

		// Fills the durations and marks the track closed.
		fixupTables();
	}

	@Override
	MediaTime getDuration() {
		// Gives the duration in the track time base; stts exists only after configure has run.
		return MediaTime.of(stts.getTotalDuration(), timecodeRef2);
	}

}
