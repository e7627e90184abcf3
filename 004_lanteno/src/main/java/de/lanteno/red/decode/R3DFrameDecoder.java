/*
 * Decodes the video frames of a ClipPipelineSource into pixel buffers using asynchronous R3D
 * decode jobs, where each incoming frame's pts is the clip frame number and its payload is
 * ignored. configure must run first: it takes the Clip attached to the stream, describes the
 * output stream in the chosen pixel format, creates the R3DDecoder with GPU preferences and fills
 * a pool with one job per processor. Each decode call moves a job from the idle queue to the
 * pending queue, then returns the oldest pending job's frame once it is done, so output keeps
 * input order. Output buffers pass to the emitted frame or are freed in flush, and after dispose
 * decode returns null.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.JniContext;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseDecoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.StreamMatcher;
import de.lanteno.media.av.stream.impl.FrameInfoBuilder;
import de.lanteno.media.av.stream.impl.ParamsBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.red.Clip;
import de.lanteno.red.CudaDeviceInfo;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.OpenCLDeviceInfo;
import de.lanteno.red.R3DDecodeJob;
import de.lanteno.red.R3DDecoder;
import de.lanteno.red.R3DDecoderOptions;
import de.lanteno.red.VideoDecodeMode;
import de.lanteno.red.VideoPixelType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R3DFrameDecoder extends BaseDecoder {

	private static final int processorCount = Runtime.getRuntime()
			.availableProcessors();

	private static Logger logger = LoggerFactory
			.getLogger(R3DFrameDecoder.class);

	private MediaStream stream;
	private Clip clip;
	private R3DDecoder decoder;
	private VideoPixelType pixelType;
	private Supplier<ImageProcessingSettings> settingsSupplier;

	/**
	 * Jobs move from idleJobs to pendingJobs when submitted and back after their frame is built or
	 * they are flushed, so the total stays at the pool size created in configure.
	 */
	private Queue<R3DDecodeJob> idleJobs = new LinkedList<>();
	private BlockingQueue<R3DDecodeJob> pendingJobs = new LinkedBlockingQueue<>();

	private final boolean cudaEnabled;
	private boolean disposed;

	/* package */ R3DFrameDecoder(boolean cudaEnabled) {
		super(JniContext.instance(),
				PixelFormat.BGRA,
				ColorRange.EIGHTH);
		this.cudaEnabled = cudaEnabled;
	}

	@Override
	public DecodeResult configure(StreamInfo s) {
		Preconditions.checkArgument(
				StreamMatcher.video().apply(s), "Unsupported stream %s",
				s);
		Preconditions.checkArgument(supportedPixelFormats()
				.contains(pixelFormatOption().get()));

		// The video-stream check above makes this cast expected to hold for streams from
		// ClipTrackSource.
		MediaStream ms = (MediaStream) s;

		this.clip = ms.attachment(Clip.class).orNull();
		Preconditions.checkNotNull(this.clip,
				"No clip found in input stream");

		ParamsBuilder psb = new ParamsBuilder();
		psb.from(ms);
		// The output stream describes decoded pixels, so the Clip attachment is dropped and the
		// pixel format is replaced.
		psb.detach(Clip.class);
		psb.pixelFormat((PixelFormat) pixelFormatOption().get());

		this.pixelType = VideoPixelType.fromPixelFormat(
				(PixelFormat) pixelFormatOption().get());
		this.stream = psb.build();

		this.decoder = createDecoder(((Integer) gpuOption().get()).intValue());
		Preconditions.checkNotNull(this.decoder,
				"Failed to create R3DDecoder");

		// Chooses the image-settings source once per configure from the flag given at
		// construction.
		this.settingsSupplier = (this.cudaEnabled) ? new CudaImageSettingsSupplier(
				this.clip) : new CpuImageSettingsSupplier(this.clip);

		// one decode job per processor, recycled between frames
		for (int i = 0; i < processorCount; i++) {
			this.idleJobs.add(createDecodeJob(this.clip, this.pixelType));
		}

		return DecodeResult.of(this.stream, DecodeMode.APPLY,
				DecodeQuality.DELAY);
	}
	
	/**
	 * -1 means no GPU preference; every CUDA device is used, OpenCL devices only when no CUDA
	 * device is listed, and the options are released in the finally block even if creation throws.
	 */
	private static R3DDecoder createDecoder(int preferredGpuNo) {
		R3DDecoderOptions options = R3DDecoderOptions.create();
		if(preferredGpuNo != -1) {
			options.preferCudaDevice(preferredGpuNo);
			options.preferOpenCLDevice(preferredGpuNo);
		}
		
		List<CudaDeviceInfo> cuda_devices = options.cudaDevices();
		for (CudaDeviceInfo di : cuda_devices) {
			if (logger.isDebugEnabled()) {
				logger.debug("Using cuda device '{}'", di.name());
			}
			options.useCudaDevice(di);
		}
		List<OpenCLDeviceInfo> opencl_devices = options.openCLDevices();
		if (cuda_devices.isEmpty()) {
			for (OpenCLDeviceInfo di : opencl_devices) {
				if (logger.isDebugEnabled()) {
					logger.debug("Using opencl device '{}'", di.name());
				}
				options.useOpenCLDevice(di);
			}
		}
		try {
			return R3DDecoder.create(options);
		} finally {
			R3DDecoderOptions.release(options);
		}
	}

	private static R3DDecodeJob createDecodeJob(Clip c, VideoPixelType pt) {
		R3DDecodeJob job = R3DDecoder.createJob();
		job.clip(c);
		job.pixelType(pt);
		job.videoTrackNo(0);
		return job;
	}

	@Nonnull
	private R3DDecodeJob takeIdleJob() {
		return this.idleJobs.poll();
	}

	/**
	 * Releases the settings retained in submitFrame and resets the job before putting it back for
	 * reuse.
	 */
	private void recycleJob(@Nonnull R3DDecodeJob j) {
		ImageProcessingSettings.safeReleaseImageProcessingSetttings(j
				.imageProcessingSettings());
		j.reset();
		this.idleJobs.offer(j);
	}

	@Override
	public synchronized AvProfiler decode(AvProfiler in) {
		if (this.disposed) {
			return null;
		}
		if (in != null) {
			this.submitFrame(in);
		}

		// With no input (draining) or no idle job left, the call waits for the oldest job so a
		// frame comes out and a job returns to the pool; otherwise it returns only an already
		// finished frame, or null.
		boolean block = in == null
				|| this.idleJobs.isEmpty();

		AvProfiler ret = this.takeDecodedFrame(block);
		return ret;
	}

	private void submitFrame(AvProfiler frame) {
		if (frame == null) {
			return;
		}

		R3DDecodeJob j = this.takeIdleJob();

		VideoDecodeMode mode = VideoDecodeMode.fromDecodeResolution(
				(ColorRange) resolutionOption().get());
		// Output size is the clip size times the mode's scale factor, truncated; a factor of 0.5
		// turns a width of 4096 into 2048.
		long outWidth = (long) ((this.clip.width() * mode
				.getScaleFactor()));
		long outHeight = (long) ((this.clip.height() * mode
				.getScaleFactor()));

		j.mode(mode);
		j.bytesPerRow(this.pixelType.bytesPerRow(outWidth));
		long outBuffSize = this.pixelType.bytesPerFrame(
				outWidth,
				outHeight);

		// Each job gets a fresh 16-byte aligned buffer; ownership passes to the frame built from
		// it, or to flush.
		BytePointer bp = STDLib.alignedAlloc(outBuffSize, 16).asBytePointer();
		j.outputBuffer(bp);
		j.outputBufferSize(outBuffSize);
		j.videoFrameNo(frame.pts().value);

		// One retained reference per job, released again in recycleJob.
		j.imageProcessingSettings(settingsSupplier.get().retain());

		// The callback only marks the job complete, which waitForCompletion and isComplete in
		// takeDecodedFrame observe.
		j.callback((j2, status) -> j2.complete());
		this.decoder.decodeAsync(j);
		this.pendingJobs.offer(j);
	}

	private AvProfiler takeDecodedFrame(boolean block) {
		// Only the head is examined, so a later job that finishes first still waits its turn and
		// frames keep submission order.
		R3DDecodeJob waiting = this.pendingJobs.peek();
		if (waiting == null) {
			return null;
		}
		if (block) {
			waiting.waitForCompletion();
		}
		if (!waiting.isComplete()) {
			return null;
		}

		AvProfiler f = this.buildFrame(waiting);
		// The job leaves the queue only after its frame is built; poll returns the same job that
		// peek saw.
		waiting = this.pendingJobs.poll();
		this.recycleJob(waiting);
		return f;
	}

	private AvProfiler buildFrame(R3DDecodeJob j) {
		long videoFrameNo = j.videoFrameNo();
		VideoDecodeMode vdm = j.mode();
		VideoPixelType vpt = j.pixelType();
		// Size uses the same formula as submitFrame, so it matches the buffer the job filled.
		long w = (long) ((this.clip.width() * vdm
				.getScaleFactor()));
		long h = (long) ((this.clip.height() * vdm
				.getScaleFactor()));

		AvMetadata pts = AvMetadata
				.of(videoFrameNo, this.stream.timebase());
		AvMetadata dur = AvMetadata.of(1L, this.stream
				.frameTimebase());

		FrameInfoBuilder b = new FrameInfoBuilder();
		b.pts(pts);
		b.duration(dur);
		b.keyFrame(true);

		b.width((int) w);
		b.height((int) h);
		b.pixelFormat(vpt.toPixelFormat());
		b.pixelAspectRatio(this.stream.pixelAspectRatio());
		// One plane, with the job's row stride as its stride.
		b.strides(new int[]{
				Ints.checkedCast(j.bytesPerRow())});

		long outSize = j.outputBufferSize();
		BytePointer bp = j.outputBuffer();
		FrameBuilder fb = new FrameBuilder();
		fb.data(bp.asByteBuffer(outSize));
		// Frees the decoded buffer when the frame is released, not when the job is recycled.
		fb.onRelease(() -> {
			STDLib.free(bp);
		});
		fb.put(FrameInfo2.class, b.build());
		fb.put(StreamInfo.class, this.stream);
		return fb.build();
	}

	@Override
	public synchronized void flush() {
		// Pending decodes are waited for and thrown away: no frame owns their buffers, so they are
		// freed here before the jobs go back to the pool.
		List<R3DDecodeJob> pending = new ArrayList<>();
		this.pendingJobs.drainTo(pending);
		for (R3DDecodeJob j : pending) {
			j.waitForCompletion();
			STDLib.free(j.outputBuffer());
			recycleJob(j);
		}
	}

	@Override
	public synchronized void dispose() {
		// Flushing first returns every job to idleJobs, so releasing idleJobs covers the whole
		// pool.
		this.flush();
		this.idleJobs.forEach(R3DDecoder::releaseJob);
		this.idleJobs = null;
		this.decoder = R3DDecoder.release(this.decoder);
		this.clip = Clip.release(this.clip);
		if (this.settingsSupplier instanceof Disposable) {
			((Disposable) this.settingsSupplier)
					.dispose();
		}
		// Once set, decode returns null for any input.
		this.disposed = true;
	}

	@Override
	public List<ColorRange> supportedResolutions() {
		return ImmutableList.of(ColorRange.FULL,
				ColorRange.HALF, ColorRange.QUARTER, ColorRange.EIGHTH,
				ColorRange.SIXTEENTH);
	}

	@Override
	public List<PixelFormat> supportedPixelFormats() {
		return ImmutableList.of(PixelFormat.RGB48LE,
				PixelFormat.BGR24, PixelFormat.BGRA);
	}
}
