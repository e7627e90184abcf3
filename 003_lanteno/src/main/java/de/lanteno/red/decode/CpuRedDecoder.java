/*
 * Decodes each incoming frame entirely on the CPU through the clip attached to the configured
 * track. configure must run first: it takes the clip from the track's extension and builds the
 * image-settings supplier and the output track that process relies on. process treats the input
 * pts as a frame number and decodes into a freshly allocated 16-byte-aligned buffer sized from the
 * clip dimensions, resolution scale and pixel type. It then wraps that buffer with frame and track
 * metadata. dispose closes the clip and disposes the settings supplier, and process returns null
 * while the clip field is null.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.red.Clip;
import de.lanteno.red.DecodeStatus;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.VideoDecodeJob;
import de.lanteno.red.VideoDecodeMode;
import de.lanteno.red.VideoPixelType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes RED frames on the CPU with the R3D SDK.
 */
class CpuRedDecoder extends DecoderFilter {
   private static final Logger LOG = LoggerFactory.getLogger(CpuRedDecoder.class);

   /**
    * Output track built by configure; it supplies the time base, frame rate and field order of
    * every frame process emits.
    */
   private VideoTrack stream;
   private Clip clip;
   /**
    * Created by configure from the clip; process asks it for settings on every frame.
    */
   private ImageSettingsSupplier worker;

   /**
    * Passed to each ImageSettingsSupplier this decoder creates.
    */
   private final boolean autoUpdate;

   CpuRedDecoder(boolean autoUpdate) {
      super(((STDLib.NativeAllocator) null).instance(), PixelFormat.BGRA, DecodeResolution.EIGHTH);
      this.autoUpdate = autoUpdate;
   }

   /**
    * {@inheritDoc}
    * <p>
    *
    * Limitations:
    * <ul>
    * <li>Only video streams can be processed.</li>
    * <li>The selected pixel format must be one of {@link #getPixelFormats()}.</li>
    * </ul>
    */
   @Override
   public Decision configure(Track stream) {
      Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(stream), "Unsupported stream %s", stream);
      // The requested output format must be one of RGB48LE, BGR24 or BGRA, the list
      // getPixelFormats returns.
      Preconditions.checkArgument(getPixelFormats().contains(getPixelFormatOption().getValue()));

      VideoTrack vs = (VideoTrack) stream;
      this.clip = vs.getExtension(Clip.class).retain();
      Preconditions.checkNotNull(clip, "No clip found in input stream");
      this.worker = new ImageSettingsSupplier(clip, autoUpdate);
      VideoStreamBuilder b = new VideoStreamBuilder();
      b.copyFrom(vs);
      // The clip is dropped from the output track, so it does not travel downstream; this decoder
      // keeps its own retained reference.
      b.removeExtensionType(Clip.class);
      b.setPixelFormat(getPixelFormatOption().getValue());
      this.stream = b.build();
      return Decision.of(this.stream, Action.APPLY, Delivery.DELAY);
   }

   @Override
   public synchronized MediaBuffer process(MediaBuffer frame) {
      // Null input, or a decoder without a clip, yields null rather than an exception; each call
      // decodes at most one frame and keeps nothing pending.
      if (frame == null || clip == null) {
         return null;
      }
      // The input's pts ticks are used directly as the frame index passed to decodeVideoFrame.
      long frameNumber = frame.getPts().ticks;
      VideoDecodeMode mode = VideoDecodeMode.fromDecodeResolution(getStreamTypeOption().getValue());

      VideoPixelType pixelType = VideoPixelType.fromPixelFormat(getPixelFormatOption().getValue());
      // Output size follows the chosen resolution: a 4096x2160 clip with a scale factor of 0.25
      // gives 1024x540, with any fraction truncated by the long cast.
      long width = (long) (clip.getWidth() * mode.getScaleFactor());
      long height = (long) (clip.getHeight() * mode.getScaleFactor());
      long numBytes = pixelType.bytesPerFrame(width, height);
      // Allocated before the job so the SDK writes straight into it; on success the returned
      // MediaBuffer carries it.
      BytePointer dstBuffer = STDLib.alignedMalloc(numBytes, 16L).asBytePointer();
      VideoDecodeJob videoDecodeJob = VideoDecodeJob.newVideoDecodeJob();
      try {
         videoDecodeJob.Mode(mode);
         videoDecodeJob.PixelType(pixelType);
         videoDecodeJob.OutputBuffer(dstBuffer);
         videoDecodeJob.OutputBufferSize(numBytes);
         // The settings are retained for the job and released in the finally block below, so each
         // frame holds its own reference.
         videoDecodeJob.ImageProcessingSettings(worker.getSettings().retain());
         DecodeStatus rc = clip.decodeVideoFrame(frameNumber, videoDecodeJob);
         // Only DSDecodeFailed counts as failure; any other status goes on to build an output
         // frame.
         if (rc == DecodeStatus.DSDecodeFailed) {
            LOG.debug("Failed to decode frame number {}", frameNumber);
            // Freed here because no MediaBuffer will own it; the finally block still releases the
            // settings and the job.
            STDLib.alignedFreeNullable(dstBuffer);
            return null;
         }
      } finally {
         ImageProcessingSettings.safeReleaseImageProcessingSetttings(videoDecodeJob.ImageProcessingSettings());
         VideoDecodeJob.safeDeleteVideoDecodeJob(videoDecodeJob);
      }

      // The frame number becomes the pts in the stream's time base, and the duration is one frame
      // at the stream's frame rate.
      RationalTime pts = RationalTime.of(frameNumber, stream.getTimeBase());
      RationalTime frameDuration = RationalTime.ofFrameRate(1L, stream.getFrameRate());

      VideoFrameBuilder builder = new VideoFrameBuilder();
      builder.setPts(pts);
      builder.setDuration(frameDuration);
      // Each decoded frame stands on its own, so every output is marked as a key frame.
      builder.setKeyFrame(true);
      builder.setWidth((int) width);
      builder.setHeight((int) height);
      builder.setPixelFormat(getPixelFormatOption().getValue());
      builder.setFieldOrder(stream.getFieldOrder());
      // A single plane; checkedCast throws if the row size exceeds the int range.
      builder.setStrides(new int[]{Ints.checkedCast(pixelType.bytesPerRow(width))});

      MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
      mediaBufferBuilder.setBuffers(dstBuffer.asByteBuffer(numBytes));
      // This lambda frees the aligned buffer; process itself frees it only on the failure path.
      mediaBufferBuilder.setFlags(() -> {
         STDLib.alignedFreeNullable(dstBuffer);
      });
      mediaBufferBuilder.setMetadata(de.lanteno.media.av.stream.Frame.class, builder.build());
      mediaBufferBuilder.setMetadata(Track.class, stream);
      MediaBuffer container = mediaBufferBuilder.build();
      return container;
   }

   @Override
   public synchronized void dispose() {
      // The result of Clip.close is stored back, and process checks this field before decoding.
      clip = Clip.close(clip);
      Disposable.disposeAndNull(worker);
   }

   @Override
   public List<DecodeResolution> getStreamTypes() {
      return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER, DecodeResolution.EIGHTH, DecodeResolution.SIXTEENTH);
   }

   @Override
   public List<PixelFormat> getPixelFormats() {
      return ImmutableList.of(PixelFormat.RGB48LE, PixelFormat.BGR24, PixelFormat.BGRA);
   }
}
