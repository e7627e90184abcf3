/*
 * Decodes RED clip frames on the CPU into aligned native memory and wraps each result as a media
 * buffer. configure must run first. It takes the Clip out of the input video stream, picks a
 * settings supplier and builds the output stream that decode stamps on every frame. decode reads
 * the current pixel format and decode resolution attributes on every call, so changing them
 * between frames changes frame size and layout. decode and dispose are synchronized on the
 * instance.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.red.Clip;
import de.lanteno.red.DecodeStatus;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.VideoDecodeJob;
import de.lanteno.red.VideoDecodeMode;
import de.lanteno.red.VideoPixelType;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuVideoDecoder extends DecoderFilter
{
	private static Logger log = LoggerFactory.getLogger(CpuVideoDecoder.class);
	
	/**
	 * Built by configure from the input stream without the Clip extension; decode takes its frame
	 * rate and pixel aspect ratio from it.
	 */
	private VideoStream outputStream;
	/**
	 * Native clip taken from the input stream; it is null until configure runs, and decode returns
	 * null while it is.
	 */
	private Clip clip;
	/**
	 * Chosen by configure from frameAware: the frame-aware supplier rebuilds settings after the
	 * clip is modified, while the simple one builds them once.
	 */
	private Supplier<ImageProcessingSettings> settingsSupplier;
	
	private final boolean frameAware;
	
	CpuVideoDecoder(boolean frameAware)
	{
		// Starts with a byte-buffer allocator, BGRA output and eighth resolution; both format and
		// resolution are attributes that can be changed before decoding.
		super(STDLib.ByteBufferAllocator.getInstance(), PixelFormat.BGRA, DecodeResolution.EIGHTH);
		this.frameAware = frameAware;
	}

	@Override
	public StageResult configure(Stream2 stream)
	{
		Preconditions.checkArgument(StreamPredicates.videoStreams().apply(stream), "Unsupported stream %s", stream);
		// The pixel format chosen through getPixelFormat must be one that getSupportedPixelFormats offers.
		Preconditions.checkArgument((getSupportedPixelFormats().contains(getPixelFormat().getValue())));

		VideoStream in = (VideoStream) stream;
		clip = in.unwrap(Clip.class);
		Preconditions.checkNotNull(clip, "No clip found in input stream");

		settingsSupplier = frameAware ? new FrameAwareSettingsSupplier(clip) : new SimpleSettingsSupplier(clip);

		VideoStreamBuilder sb = new VideoStreamBuilder();
		sb.fromVideoStream(in);
		// The Clip extension is removed, so the output stream no longer carries the native clip.
		sb.removeExtensionType(Clip.class);
		sb.setPixelFormat(getPixelFormat().getValue());
		
		outputStream = sb.buildVideoStream();
		
		return StageResult.of(outputStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}

	@Override
	public synchronized MediaBuffer decode(MediaBuffer q)
	{
		if (q == null || clip == null)
		{
			return null;
		}
		
		// The input pts ticks are used directly as the clip's frame index; the output pts is
		// rebuilt from that index further down.
		long frameNumber = q.getPts().ticks;

		VideoDecodeMode mode = VideoDecodeMode.fromDecodeResolution(getDecodeResolution().getValue());
		VideoPixelType type = VideoPixelType.fromPixelFormat(getPixelFormat().getValue());
		
		// The cast truncates the scaled size, so a 4096x2160 clip at a scale factor of 0.25 gives
		// 1024x540.
		long width = (long)(clip.width() * mode.getScaleFactor());
		long height = (long)(clip.height() * mode.getScaleFactor());
		// Byte count for one frame at the chosen pixel type; it serves as both the decoder's
		// buffer size and the size of the returned ByteBuffer.
		long frameSize = type.bytesPerFrame(width, height);
		
		// 16-byte aligned native buffer. It is freed here if decoding fails; otherwise the
		// returned media buffer takes over releasing it.
		BytePointer pointer = STDLib.alignedMalloc(frameSize, 16).asBytePointer();

		VideoDecodeJob job = VideoDecodeJob.newVideoDecodeJob();
		
		try
		{
			job.Mode(mode);
			job.PixelType(type);
			job.BytesPerRow(type.bytesPerRow(width));
			job.OutputBuffer(pointer);
			job.OutputBufferSize(frameSize);
			// The settings are retained before the job holds them, and the finally block releases
			// the job's reference, so the supplier's cached instance outlives the call.
			job.ImageProcessingSettings(settingsSupplier.get().retain());
			
			// A failed decode frees the output memory and yields null instead of a frame.
			if (clip.decodeVideoFrame(frameNumber, job) == DecodeStatus.DSDecodeFailed)
			{
				log.debug("Failed to decode frame number {}", frameNumber);
				STDLib.alignedFree(pointer);
				return null;
			}
		}
		finally
		{
			// Runs on both success and failure, so the job and its settings reference are released
			// before the frame is wrapped.
			ImageProcessingSettings.safeReleaseImageProcessingSetttings(job.ImageProcessingSettings());
			VideoDecodeJob.safeDeleteVideoDecodeJob(job);
		}
		
		// The frame number, and a duration of one frame, are converted into time values through
		// the output stream's frame rate.
		TimeValue pts = TimeValue.ofRate(frameNumber, outputStream.getFrameRate());
		TimeValue duration = TimeValue.ofRate(1, outputStream.getFrameRate());
		VideoFrameBuilder fsb = new VideoFrameBuilder();
		fsb.setPts(pts);
		fsb.setDuration(duration);
		// Every decoded frame stands on its own, so each is marked as a key frame.
		fsb.setKeyFrame(true);
		fsb.setWidth((int) width);
		fsb.setHeight((int) height);
		fsb.setPixelFormat(getPixelFormat().getValue());
		fsb.setSampleAspectRatio(outputStream.getPixelAspectRatio());
		// The frame is one packed plane whose single stride equals bytes per row; checkedCast
		// throws if that exceeds the int range.
		int stride = Ints.checkedCast(type.bytesPerRow(width));
		fsb.setStrides(new int[] { stride });

		MediaBufferBuilder mbb = new MediaBufferBuilder();
		mbb.setBuffers(pointer.asByteBuffer(frameSize));
		// The lambda given to setFlags frees the aligned memory, which makes the media buffer
		// responsible for releasing it.
		mbb.setFlags(() -> { STDLib.alignedFree(pointer); });
		mbb.setMetadata(FrameParameters.class, fsb.build());
		mbb.setMetadata(Stream2.class, outputStream);

		return mbb.create();
	}
	
	@Override
	public synchronized void dispose()
	{
		// Releases the clip and then the supplier's cached settings; being synchronized with
		// decode, neither is released while a frame is being decoded.
		clip = Clip.safeRelease(clip);
		if (settingsSupplier instanceof Disposable)
			((Disposable) settingsSupplier).dispose();
	}

	/**
	 * These are the values selectable through getDecodeResolution. decode turns the chosen one into a
	 * VideoDecodeMode and its scale factor.
	 */
	@Override
	public List<DecodeResolution> getSupportedResolutions()
	{
		return ImmutableList.of(
			DecodeResolution.FULL,
			DecodeResolution.HALF,
			DecodeResolution.QUARTER,
			DecodeResolution.EIGHTH,
			DecodeResolution.SIXTEENTH
		);
	}
	
	/**
	 * Pixel formats accepted through getPixelFormat; configure rejects any other choice.
	 */
	@Override
	public List<PixelFormat> getSupportedPixelFormats()
	{
		return ImmutableList.of(
			PixelFormat.RGB48LE,
			PixelFormat.BGR24,
			PixelFormat.BGRA
		);
	}
}
