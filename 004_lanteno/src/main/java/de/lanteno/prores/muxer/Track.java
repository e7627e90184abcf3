/*
 * Base for one track of the movie being written. The constructor creates the trak with a tkhd
 * carrying id, times and identity matrix, and looks up the file's mdat and the stream's time base,
 * so the file must already contain an mdat. Subclasses build the rest of the tree in configure and
 * take samples through writeSample. At the end, onClose and then fixupTables set durations from
 * the sample tables and finalize them, which marks the track closed.
 */
package de.lanteno.prores.muxer;

import com.google.common.base.Predicates;

import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.pipeline.StreamPipeline;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.time.MediaTime;
import de.lanteno.media.av.time.Rational;
import de.lanteno.media.isom.BoxPredicates;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.IsomUtil;
import de.lanteno.media.isom.boxes.ELST;
import de.lanteno.media.isom.boxes.EditListEntry;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MDHD;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.STSC;
import de.lanteno.media.isom.boxes.STSZ;
import de.lanteno.media.isom.boxes.STTS;
import de.lanteno.media.isom.boxes.TKHD;
import de.lanteno.media.isom.boxes.TRAK;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class Track<T extends StreamInfo> {

	private final int trackId;
	protected final T sample;
	protected final StreamPipeline pipeline;

	protected final TRAK trak;
	protected final TKHD tkhd;
	protected final MDAT mdat;

	protected final IsomFile file;

	/**
	 * Holds the stream's time base from the pipeline, which is the unit of the stts durations.
	 */
	protected final Rational timecodeRef;

	/**
	 * Set only by fixupTables.
	 */
	protected boolean closed;

	/**
	 * Grows through addChild; the muxer attaches the timecode track to the video track this way.
	 */
	protected final List<Track<?>> children = new ArrayList<>();

	Track(int trackId, T sample, StreamPipeline pipeline, IsomFile file) {
		this.trackId = trackId;
		this.sample = sample;
		this.pipeline = pipeline;
		this.trak = new TRAK(file);
		this.file = file;
		this.mdat = (MDAT) file.find(BoxPredicates.ofPath("mdat"));
		timecodeRef = (Rational) pipeline.getTimeBases().lookup(sample.getStreamId());

		tkhd = new TKHD(trak.getFile());
		tkhd.setFlags(0xf);
		tkhd.setTrackId(trackId);
		Date now = new Date();
		tkhd.setCreationTime(IsomUtil.toMacTime(now));
		tkhd.setModificationTime(IsomUtil.toMacTime(now));
		tkhd.setMatrix(ProResMuxer.IDENTITY_MATRIX);
		trak.addChild(tkhd);
	}

	void addChild(Track<?> track) {
		this.children.add(track);
	}

	abstract void configure();

	public int getTrackId() {
		return trackId;
	}

	public TRAK getTrak() {
		return trak;
	}

	abstract MediaTime getDuration();

	void writeSample(AvProfiler profiler) {
		// nothing to do for default implementation
	}

	void onClose() {
		// nothing to do for default implementation
	}

	/**
	 * Needs an mvhd in the root. If an stts exists, an elst with at least one entry must exist
	 * too. Media durations multiply the stts total by the time base numerator: 300 at 1001/30000 gives
	 * 300300 in a 30000 timescale, which is 10.01 s.
	 */
	void fixupTables() {
		MVHD mvhd = (MVHD) trak.getRoot().find(BoxPredicates.ofPath("mvhd"));
		STTS stts = (STTS) trak.find(BoxPredicates.ofPath("stts"));
		// Durations are written only when the track has an stts; its total is in time-base units.
		if (stts != null) {
			long duration = stts.getTotalDuration();
			ELST elst = (ELST) trak.find(BoxPredicates.ofPath("elst"));
			EditListEntry elstEntry = elst.getEntries()[0];
			// The same movie-timescale value goes to the first edit list entry and to tkhd.
			long movieDuration = MediaTime.of(duration, timecodeRef).toTimescale(mvhd.getTimescale()).value;
			elstEntry.setSegmentDuration(movieDuration);
			tkhd.setDuration(movieDuration);
			tkhd.setModificationTime(IsomUtil.toMacTime(new Date()));
			MDHD mdhd = (MDHD) trak.find(BoxPredicates.ofPath("mdhd"));
			if (mdhd != null) {
				mdhd.setDuration(duration * timecodeRef.getNumerator());
				mdhd.setModificationTime(IsomUtil.toMacTime(new Date()));
			}
		}
		STSC stsc = (STSC) trak.find(BoxPredicates.ofPath("stsc"));
		if (stsc != null) {
			stsc.finalizeEntries();
		}
		STSZ stsz = (STSZ) trak.find(BoxPredicates.ofPath("stsz"));
		if (stsz != null) {
			stsz.finalizeSizes();
		}
		// Accepts either a 32-bit stco or a 64-bit co64 offset table.
		STCO stco = (STCO) trak.find(Predicates.or(BoxPredicates.ofPath("stco"), BoxPredicates.ofPath("co64")));
		if (stco != null) {
			stco.finalizeOffsets();
		}
		this.closed = true;
	}
}
