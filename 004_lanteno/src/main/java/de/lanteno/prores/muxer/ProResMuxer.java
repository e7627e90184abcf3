/*
 * Writes a QuickTime movie from a set of source streams. prepare does several things in order: it
 * deletes an existing output when overwriting and builds the box tree (ftyp, wide, mdat, then moov
 * with mvhd). It also creates one Track per video or audio stream plus an optional timecode track,
 * opens the output channel and creates one reading worker per stream. writeAll starts those
 * workers on a thread pool, writes the leading boxes, opens mdat and drains samples from the
 * workers into the matching tracks on the calling thread. Its finally block stops the workers,
 * finalizes the sample tables and writes moov after mdat, so prepare must run before writeAll and
 * dispose, which closes the writer, last.
 */
package de.lanteno.prores.muxer;

import com.google.common.collect.Sets;

import de.lanteno.common.ByteUnit;
import de.lanteno.common.WriteMode;
import de.lanteno.common.io.IndexStore;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaFormatBuilder;
import de.lanteno.media.av.pipeline.AbstractSink;
import de.lanteno.media.av.pipeline.StreamPipeline;
import de.lanteno.media.av.pipeline.iterable.StreamWorker;
import de.lanteno.media.av.pipeline.iterable.StreamWorkerHost;
import de.lanteno.media.av.stream.AudioStream;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.time.MediaTime;
import de.lanteno.media.av.time.Rational;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.isom.BoxPredicates;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.IsomUtil;
import de.lanteno.media.isom.IsomWriter;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.qt.boxes.WIDE;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResMuxer extends AbstractSink
		implements StreamWorkerHost {

	public static final String DISPLAY_NAME = "Apple ProRes";
	public static final MediaFormat FORMAT = //
		new MediaFormatBuilder(DISPLAY_NAME, "mov", ContainerFormat.QUICKTIME, DISPLAY_NAME) //
			.withCodecs(CodecIds.PRORES, CodecIds.PCM_S16LE,
				CodecIds.PCM_S24LE) //
			.build();
	// identity transformation matrix (16.16 fixed point, last entry 2.30)
	static int[] IDENTITY_MATRIX = new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Holds video and audio tracks only; the timecode track is kept apart and is attached to the
	 * video track as a child in writeAll.
	 */
	private final List<Track<?>> tracks = new ArrayList<>();
	/**
	 * Holds the last video stream seen in prepare; it also sets the movie timescale and supplies
	 * the stream and pipeline of the timecode track.
	 */
	private VideoStreamHolder videoTrack;
	private TimecodeTrack timecodeTrack;

	private final Property<MediaTime> timecodeDuration = PropertyFactory.create("timecodeDuration",
		MediaTime.DEFAULT, false, MediaTime.class, this);
	private IsomFile isomFile;
	private IsomWriter isomWriter;

	/**
	 * Runs the stream workers, so source reading overlaps with sample writing on the caller's
	 * thread.
	 */
	private final ExecutorService writerPool = Executors.newCachedThreadPool();
	private final List<StreamWorker> pendingSamples = new ArrayList<>();

	/**
	 * Returns a new insertion-ordered set holding only FORMAT.
	 */
	public static Set<MediaFormat> getSupportedFormats() {
		Set<MediaFormat> supported = Sets.newLinkedHashSet();
		supported.add(FORMAT);
		return supported;
	}

	@Override
	protected void prepare() {
		List<StreamInfo> streams = getStreams();

		File outputFile = IndexStore.toFile(getOutput().get());

		// An existing output is deleted only in OVERWRITE mode and only when it is writable; a
		// failed delete aborts prepare.
		if (getWriteMode().get() == WriteMode.OVERWRITE
			&& Files.isWritable(outputFile.toPath())) {
			try {
				Files.delete(outputFile.toPath());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		isomFile = new IsomFile();
		FTYP ftyp = new FTYP(isomFile);
		ftyp.setMajorBrand(IsomUtil.fourCC("qt  "));
		ftyp.setCompatibleBrands(new int[] { IsomUtil.fourCC("qt  ") });
		isomFile.add(ftyp);
		isomFile.add(new WIDE(isomFile));
		isomFile.add(new MDAT(isomFile));
		MOOV moov = new MOOV(isomFile);
		isomFile.add(moov);
		MVHD mvhd = new MVHD(isomFile);
		mvhd.setCreationTime(IsomUtil.toMacTime(new Date()));
		mvhd.setPreferredRate(0x00010000);
		mvhd.setPreferredVolume((short) 0x0100);
		mvhd.setMatrix(IDENTITY_MATRIX);
		moov.addChild(mvhd);

		// Track ids start at 1 and rise by one per created track; skipped stream types take no id.
		int trackIndex = 1;
		for (StreamInfo stream : streams) {
			StreamPipeline streamFilterPipeline = selectPipeline(getPipelines().get(), stream);
			switch (stream.getType()) {
			case VIDEO:
				this.videoTrack = new VideoStreamHolder(trackIndex++, (MediaStream) stream, streamFilterPipeline, isomFile);
				tracks.add(videoTrack);
				moov.addChild(videoTrack.getTrak());
				// The movie timescale follows the denominator of the video duration's time base,
				// e.g. 30000 for 1001/30000.
				mvhd.setTimescale(videoTrack.getDuration().timeBase.getDenominator());
				break;
			case AUDIO:
				ProResTrackWriter audioTrack = new ProResTrackWriter(trackIndex++, (AudioStream) stream, streamFilterPipeline,
					isomFile);
				tracks.add(audioTrack);
				moov.addChild(audioTrack.getTrak());
				break;
			default:
				log.warn("Ignoring unknown stream type: " + stream.getType());
				break;
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(outputFile);
			// Output goes through the file channel with a 16 KiB (16384 byte) buffer; dispose
			// closes it.
			isomWriter = new IsomWriter(fos.getChannel(), (int) ByteUnit.KIBIBYTES.toBytes(16.0));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}

		Timecode timecodeInfo = getTimecode().get();
		MediaTime timecodeFormat = getTimecodeDuration().get();
		// A timecode track needs the timecode, its duration and a video track, whose stream and
		// pipeline it reuses.
		if (timecodeInfo != null && timecodeFormat != null
			&& videoTrack != null) {
			timecodeTrack = new TimecodeTrack(trackIndex++, videoTrack.sample, videoTrack.pipeline, isomFile, timecodeInfo, timecodeFormat);
			moov.addChild(timecodeTrack.trak);
		}
		// Set to one past the last id used, e.g. video 1, audio 2 and timecode 3 give 4.
		mvhd.setNextTrackId(trackIndex);

		// The workers read through readSample only once writeAll submits them.
		pendingSamples.addAll(StreamWorker.createWorkers(getSource(), this::readSample, streams));
	}

	@Override
	public Void writeAll() {
		// Workers start first, so samples can queue while the header boxes are written.
		pendingSamples.forEach(writerPool::submit);

		FTYP ftyp = (FTYP) isomFile.find(BoxPredicates.ofPath("ftyp"));
		ftyp.writeTo(isomWriter);

		WIDE wide = (WIDE) isomFile.find(BoxPredicates.ofPath("wide"));
		wide.writeTo(isomWriter);

		MDAT mdat = (MDAT) isomFile.find(BoxPredicates.ofPath("mdat"));
		mdat.setHeaderReserve(0x0200);
		mdat.beginWrite(isomWriter);
		Thread.currentThread().setName("ProResMuxerSink Writer");
		try {

			// The timecode track has no worker, so it is finished here; its single sample is
			// written right after mdat opens and becomes the first data in mdat.
			if (timecodeTrack != null) {
				timecodeTrack.finish();
				videoTrack.addChild(timecodeTrack);
			}

			// Each track builds its remaining boxes before any sample reaches it.
			tracks.forEach(Track::configure);

			StreamWorker s = null;
			// nextWorker returns null once no worker has more samples, which ends the loop.
			while ((s = StreamWorker.nextWorker(pendingSamples)) != null) {
				AvProfiler sample = s.poll();
				StreamInfo info = sample.getAttribute(StreamInfo.class);
				try {
					// Tracks are matched by identity with the sample's StreamInfo; a sample with
					// no matching track is dropped but still released.
					tracks.stream().filter(t -> t.sample == info).findFirst().ifPresent(s1 -> s1.writeSample(sample));
				} finally {
					sample.release();
				}
			}

			return null;
		} finally {
			log.debug("WriteWorker terminating");
			// Runs on success and on failure, so tables are finalized and moov is written even
			// after an error; onClose runs for every track before any fixupTables.
			pendingSamples.forEach(StreamWorker::requestStop);
			writerPool.shutdown();
			tracks.forEach(Track::onClose);
			tracks.forEach(Track::fixupTables);
			finishMovie(mdat);
		}
	}

	private void finishMovie(MDAT mdat) {
		// mdat is finished before moov is written, so moov follows it in the file.
		mdat.finish();
		MVHD mvhd = (MVHD) isomFile.find(BoxPredicates.ofPath("mvhd"));
		mvhd.setModificationTime(IsomUtil.toMacTime(new Date()));
		// Movie duration is the longest track's duration in mvhd's timescale, e.g. 10.01 s at
		// timescale 30000 gives 300300; with no tracks, orElseThrow throws.
		mvhd.setDuration(tracks.stream().max(Comparator.comparing(Track::getDuration)).orElseThrow()
			.getDuration().rescale(Rational.of(1L, mvhd.getTimescale())).value);

		MOOV moov = (MOOV) isomFile.find(BoxPredicates.ofPath("moov"));
		moov.writeTo(isomWriter);
	}

	public Property<MediaTime> getTimecodeDuration() {
		return timecodeDuration;
	}

	@Override
	public void dispose() {
		// isomWriter stays null if prepare never opened the output; a close failure is logged, not
		// thrown.
		if (isomWriter != null) {
			try {
				isomWriter.close();
			} catch (IOException e) {
				log.error("Failed to close ISOMWriter", e);
			}
		}
	}

	@Override
	public Object call() {
		// Serves as the entry point for running the sink as a task, and the result is always null.
		return this.writeAll();
	}

}
