/*
 * Decodes clip video frames asynchronously as a pipeline filter. Each incoming buffer names a
 * frame only by its pts, which becomes an AsyncDecompressJob writing into a freshly allocated
 * aligned buffer. configure must run first: it reads the Clip attached to the track, opens the
 * decoder and fills a pool of idle jobs. process moves a job from idleJobs to pendingJobs on
 * submit and back on collect, and hands out finished frames in FIFO order. reset drains the
 * pending jobs; dispose does the same and then deletes the pool and closes the decoder and clip.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.decision.ApplyMode;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.decision.DelayMode;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.red.AsyncDecoder;
import de.lanteno.red.AsyncDecompressJob;
import de.lanteno.red.Clip;
import de.lanteno.red.VideoDecodeMode;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipDecoder extends DecoderFilter {

	/**
	 * Also the number of decompress jobs created in configure, and so the most frames that can be
	 * decoding at once.
	 */
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	private static final Logger log = LoggerFactory.getLogger(ClipDecoder.class);

	private VideoTrack videoStream;
	private Clip clip;
	private AsyncDecoder decoder;
	private Queue<AsyncDecompressJob> idleJobs = new LinkedList<>();
	private final BlockingQueue<AsyncDecompressJob> pendingJobs = new LinkedBlockingQueue<>();
	private boolean closed;

	public ClipDecoder() {
		super(((STDLib.Context) null).current(), null, DecodeResolution.QUARTER);

		// Zero is passed on to decoder.open in configure, and the debug log then reports
		// decoder.availableThreads() instead.
		getCpuThreadCount().setValue(0);
	}

	@Override public Decision configure(Track in) {

		Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(in), "Unsupported stream %s", in);

		VideoTrack videoTrack = (VideoTrack)in;

		// The Clip extension comes from ClipSourceInfo.buildVideoTrack, which attaches the opened
		// clip to the video track.
		clip = videoTrack.getExtension(Clip.class).get();
		Preconditions.checkNotNull(clip, "No clip found in input stream");

		VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
		streamBuilder.copyFrom(videoTrack);
		videoStream = streamBuilder.buildVideoStream();

		decoder = AsyncDecoder.create();
		Preconditions.checkNotNull(decoder, "Failed to create AsyncDecoder");

		int threadCount = getCpuThreadCount().getValue();
		decoder.open(threadCount, true);

		log.debug("Using {} threads for decoding", threadCount == 0 ? decoder.availableThreads() : threadCount);

		// With 8 processors, 8 jobs are pooled, so up to 8 frames can be decoding before process
		// has to block.
		for (int i = 0; i < cpuCount; i++)
			idleJobs.add(newJob(clip));

		log.debug("Using {} simultaneous jobs", cpuCount);

		return Decision.of(videoStream, ApplyMode.APPLY, DelayMode.DELAY);
	}

	private static AsyncDecompressJob newJob(Clip clip) {
		AsyncDecompressJob job = AsyncDecompressJob.newAsyncDecompressJob();
		job.Clip(clip);
		job.VideoTrackNo(0);
		return job;
	}

	private @Nonnull AsyncDecompressJob takeIdleJob() {
		return idleJobs.poll();
	}

	private void recycleJob(@Nonnull AsyncDecompressJob job) {
		job.reset();
		idleJobs.offer(job);
	}

	@Override
	public synchronized MediaBuffer process(MediaBuffer in) {

		if (closed) {
			return null;
		}

		if (in != null)
			submitFrame(in);

		// When flushing (in == null), blocking drains the queue one frame per call. When the pool
		// is empty, blocking waits for the oldest job, and recycling it frees a job for the next
		// submit. Otherwise only an already finished frame is taken.
		boolean block = in == null || idleJobs.isEmpty();
		return collectFrame(block);
	}

	private void submitFrame(MediaBuffer in) {

		if (in == null)
			return;

		AsyncDecompressJob job = takeIdleJob();

		// Read for every frame, so a resolution change applies from the next submitted frame on,
		// while jobs already pending keep their mode.
		DecodeResolution decodeResolution = getStreamTypeOption().getValue();
		VideoDecodeMode videoDecodeMode = VideoDecodeMode.fromDecodeResolution(decodeResolution);
		job.Mode(videoDecodeMode);

		// Asked for after Mode is set, so the size can depend on the chosen mode.
		long requiredBufferSize = AsyncDecoder.bufferSizeNeeded(job);
		// Each submit gets a fresh 16-byte-aligned output buffer. The emitted MediaBuffer's release
		// callback frees it, or reset does if the job is never collected.
		BytePointer b = STDLib.alignedMalloc(requiredBufferSize, 16).asBytePointer();
		job.OutputBuffer(b);
		job.OutputBufferSize(requiredBufferSize);

		// The pts ticks are passed as the frame number. ClipSource emits one tick per frame, and
		// buildFrame turns the number back into the same pts.
		job.VideoFrameNo(in.getPts().ticks);
		// The callback only marks the job complete; collectFrame then checks isComplete or waits
		// with waitForCompletion.
		job.Callback((dJob,status)->{dJob.complete();});

		decoder.decode(job);
		pendingJobs.offer(job);
	}

	private MediaBuffer collectFrame(boolean blocking) {

		// Only the oldest pending job is inspected, so frames leave in submit order even if later
		// jobs finish first.
		var job = pendingJobs.peek();
		if (job == null) {
			return null;
		}

		if (blocking) {
			job.waitForCompletion();
		}

		if (!job.isComplete())
			return null;

		MediaBuffer out = buildFrame(job);

		// buildFrame has already captured the buffer pointer for the MediaBuffer's release callback
		// before the job is reset.
		recycleJob(pendingJobs.poll());

		return out;
	}

	private MediaBuffer buildFrame(AsyncDecompressJob job) {

		long frameNo = job.VideoFrameNo();

		VideoDecodeMode mode = job.Mode();
		// Dimensions are truncated to whole pixels: a 4096 x 2160 clip at a scale factor of 0.25
		// gives 1024 x 540.
		long width = (long)(clip.getWidth() * mode.getScaleFactor());
		long height = (long)(clip.getHeight() * mode.getScaleFactor());

		RationalTime ts = RationalTime.of(frameNo, videoStream.getTimeBase());
		RationalTime dur = RationalTime.ofFrameRate(1, videoStream.getFrameRate());

		DecodedFrame container = new DecodedFrame(mode, width, height, ts, dur);

		long bufferSize = job.OutputBufferSize();
		BytePointer out = job.OutputBuffer();

		MediaBufferBuilder builder = new MediaBufferBuilder();
		builder.setPts(ts);
		builder.setDuration(dur);
		builder.setBuffers(out.asByteBuffer(bufferSize));
		builder.setFlags(()-> {STDLib.alignedFreeNullable(out); });
		builder.setMetadata(DecodedFrame.class, container);
		builder.setMetadata(Track.class, videoStream);
		return builder.create();
	}

	@Override public synchronized void reset() {
		List<AsyncDecompressJob> jobs = new ArrayList<>();
		// Jobs still running are waited for before their buffers are freed, since the decoder may
		// still write into them. These buffers were never handed out in a MediaBuffer, so this is
		// where they are released.
		pendingJobs.drainTo(jobs);
		for (var job : jobs) {
			job.waitForCompletion();
			STDLib.alignedFreeNullable(job.OutputBuffer());
			recycleJob(job);
		}
	}

	@Override public synchronized void dispose() {
		// reset runs first so in-flight jobs finish and return to idleJobs before every job there
		// is deleted. closed makes later process calls return null.
		reset();
		idleJobs.forEach(AsyncDecompressJob::safeDelete);
		idleJobs = null;
		AsyncDecoder.close(decoder);
		decoder = AsyncDecoder.destroy(decoder);
		clip = Clip.close(clip);
		closed = true;
	}

	@Override public List<DecodeResolution> getStreamTypes() {

		// The choices for the stream type option, which submitFrame maps to a VideoDecodeMode.
		return ImmutableList.of(DecodeResolution.FULL,
				DecodeResolution.HALF,
				DecodeResolution.QUARTER,
				DecodeResolution.EIGHTH,
				DecodeResolution.SIXTEENTH);
	}

}
