/*
 * Shared pipeline for GPU debayering of already decoded RED frames, leaving the device-specific
 * parts to subclasses through initDevice, createJob and releaseDevice. configure must run first:
 * it initialises the device, fixes the output pixel type and track, and creates the settings
 * supplier. Each process call starts a debayer job for its input and keeps pending jobs in FIFO
 * order. It returns the oldest job's result once that job is complete, and waits for it when two
 * jobs are pending or when null input asks for a flush. reset waits for and releases all pending
 * jobs; dispose also marks the decoder closed and releases the device.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.objc.Autorelease;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.red.Clip;
import de.lanteno.red.DebayerJob;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.VideoPixelType;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RedDecoderBase extends BaseFilter {
   private static final Logger LOG = LoggerFactory.getLogger(RedDecoderBase.class);
   /**
    * At most two frames are scheduled for debayering at the same time;
    * once two jobs are pending, the oldest one is awaited.
    */
   private static final int MAX_QUEUED_FRAMES = 2;

   /**
    * Output format attribute, defaulting to the 16-bit interleaved RGB format; getSupportedFormats
    * offers only RGB48LE.
    */
   private final Attribute2<PixelFormat> pixelFormat;
   private final boolean autoUpdate;
   private Supplier<ImageProcessingSettings> settingsSupplier;
   private VideoPixelType pixelType;
   /**
    * FIFO of started jobs; the head is always the oldest input, so output order matches input
    * order.
    */
   private final BlockingQueue<DebayerJob> pendingFrames = new LinkedBlockingQueue<>();
   private VideoTrack outputTrack;
   /**
    * Set by dispose; after that process returns null without touching the queue or the device.
    */
   private boolean closed;

   protected RedDecoderBase(boolean autoUpdate) {
      this.autoUpdate = autoUpdate;
      pixelFormat = Attributes2.create("pixelFormat", VideoPixelType.PixelType_16Bit_RGB_Interleaved.toPixelFormat(), false, PixelFormat.class, this);
      if (autoUpdate) {
         LOG.debug("Auto-updating image settings");
      }
   }

   @Override
   public Decision configure(Track stream) {
      Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(stream), "Unsupported stream %s", stream);
      Clip clip = stream.getExtension(Clip.class);
      Preconditions.checkNotNull(clip, "No clip found in input stream");
      // The device is set up on every configure call, before the output track is built.
      initDevice();
      VideoTrack vs = (VideoTrack) stream;
      VideoStreamBuilder builder = new VideoStreamBuilder();
      builder.copyFrom(vs);
      builder.setPixelFormat(getPixelFormat().getValue());
      pixelType = VideoPixelType.fromPixelFormat(getPixelFormat().getValue());
      builder.removeExtensionType(Clip.class);
      outputTrack = builder.buildVideoStream();
      settingsSupplier = new ImageSettingsSupplier(clip, autoUpdate);
      return Decision.of(outputTrack, Action.APPLY, Delivery.DELAY);
   }

   protected abstract void initDevice();

   @Override
   public synchronized MediaBuffer process(MediaBuffer frame) {
      if (closed) {
         return null;
      }
      AtomicReference<MediaBuffer> rc = new AtomicReference<MediaBuffer>();
      // The whole step runs inside an autorelease pool, so objects the native jobs create during
      // the call are drained; the AtomicReference only carries the result out of the lambda.
      Autorelease.autoreleasepool(() -> {
         if (frame != null) {
            enqueue(frame);
         }
         // Example: the first frame leaves one job pending with no wait, so the call returns null
         // unless that job already finished. The second frame makes two pending, so the oldest is
         // awaited and returned, leaving one. Null input awaits the head, so repeated null calls
         // drain one frame each until the queue is empty.
         boolean flush = frame == null || pendingFrames.size() >= 2;
         rc.set(takeFrame(flush));
      });
      return rc.get();
   }

   private void enqueue(MediaBuffer frame) {
      if (frame == null) {
         return;
      }
      // The input must carry DecodedFrame metadata; its decode mode here, and later its size and
      // timing, describe the output.
      DecodedFrame decodedFrame = frame.getMetadata(DecodedFrame.class);
      DebayerJob job = createJob();
      job.setDecodeMode(decodedFrame.getMode());
      job.setPixelType(pixelType);
      job.setSettings(settingsSupplier.get());
      // The input buffer travels with the job and is released together with it in release.
      job.setUserData(frame);
      job.decodeToBuffer(frame.getBuffer(0));
      job.start();
      // The job is started before it is queued, so it runs while later frames arrive.
      pendingFrames.offer(job);
   }

   protected abstract DebayerJob createJob();

   private MediaBuffer takeFrame(boolean flush) {
      DebayerJob job = pendingFrames.peek();
      if (job == null) {
         return null;
      }
      if (flush) {
         job.awaitCompletion();
      }
      // Without a flush, an unfinished head yields null and stays queued for the next call.
      if (!job.isCompleted()) {
         return null;
      }
      MediaBuffer rc = buildFrame(job);
      // Removes the same head job that was peeked and built above.
      release(pendingFrames.poll());
      return rc;
   }

   private MediaBuffer buildFrame(DebayerJob job) {
      MediaBuffer input = (MediaBuffer) job.getUserData();
      DecodedFrame decodedFrame = input.getMetadata(DecodedFrame.class);
      VideoFrameBuilder builder = new VideoFrameBuilder();
      builder.setPts(decodedFrame.getTimestamp());
      builder.setDuration(decodedFrame.getFrameDuration());
      builder.setKeyFrame(true);
      builder.setWidth(decodedFrame.getWidth());
      builder.setHeight(decodedFrame.getHeight());
      builder.setColorRange(outputTrack.getColorRange());
      builder.setPixelFormat(pixelType.toPixelFormat());
      long rowBytes = pixelType.bytesPerRow(decodedFrame.getWidth());
      builder.setStrides(new int[]{(int) rowBytes});
      long numBytes = job.getFrameNumber();
      // The aligned buffer is handed to the returned MediaBuffer; the lambda below frees it.
      BytePointer dstBuffer = STDLib.alignedMalloc(numBytes, 16L).asBytePointer();
      job.decodeToPointer(dstBuffer);
      MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
      mediaBufferBuilder.setMetadata(de.lanteno.media.av.stream.Frame.class, builder.build());
      mediaBufferBuilder.setBuffers(dstBuffer.asByteBuffer(numBytes));
      mediaBufferBuilder.setFlags(() -> {
         STDLib.alignedFreeNullable(dstBuffer);
      });
      mediaBufferBuilder.setMetadata(DecodedFrame.class, decodedFrame);
      mediaBufferBuilder.setMetadata(Track.class, outputTrack);
      return mediaBufferBuilder.build();
   }

   private void release(@Nonnull DebayerJob job) {
      job.release();
      MediaBuffer input = (MediaBuffer) job.getUserData();
      if (input != null) {
         input.release();
      }
   }

   public Attribute2<PixelFormat> getPixelFormat() {
      return pixelFormat;
   }

   public List<PixelFormat> getSupportedFormats() {
      return ImmutableList.of(PixelFormat.RGB48LE);
   }

   @Override
   public synchronized void reset() {
      List<DebayerJob> queue = new ArrayList<>();
      // Draining empties the queue at once; each drained job is then awaited before its native
      // resources and its input are released.
      pendingFrames.drainTo(queue);
      for (DebayerJob entry : queue) {
         entry.awaitCompletion();
         release(entry);
      }
   }

   @Override
   public synchronized void dispose() {
      // closed is set before the queue is drained, so later process calls cannot start new jobs on
      // a released device.
      closed = true;
      reset();
      releaseDevice();
   }

   protected abstract void releaseDevice();
}
