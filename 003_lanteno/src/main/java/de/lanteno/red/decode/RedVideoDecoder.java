package de.lanteno.red.decode;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.filter.decision.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.Delivery;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.memory.Allocator;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prefers Metal, then OpenCL, then the CPU. With a GPU backend, ClipDecoder decodes and the GPU
 * decoder debayers its output. All options except the pixel format come from the delegate.
 */
public class RedVideoDecoder implements FilterOptions {
   private static final Logger LOG = LoggerFactory.getLogger(RedVideoDecoder.class);
   private final FilterOptions delegate;
   private boolean pendingFlush = false;
   private RedDecoderBase gpuDecoder;

   public RedVideoDecoder() {
      this(true, false);
   }

   public RedVideoDecoder(boolean gpuAllowed, boolean autoUpdate) {
      boolean gpuAvailable = gpuAllowed && HardwareSupport.isMetalAvailable();
      boolean clAvailable = gpuAllowed && R3DSDK.getLibrarySuffix() == REDCL.Status.Status_Ok;
      LOG.info("Using RED {} decoder", gpuAvailable ? "GPU (Metal)" : clAvailable ? "GPU (OpenCL)" : "CPU");
      if (gpuAvailable || clAvailable) {
         delegate = new ClipDecoder();
         gpuDecoder = gpuAvailable ? new MetalRedDecoder(autoUpdate) : new OpenCLRedDecoder(autoUpdate);
      } else {
         delegate = new CpuRedDecoder(autoUpdate);
      }
   }

   @Override
   public Decision configure(Track stream) {
      Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(stream), "Unsupported stream %s", stream);
      Preconditions.checkArgument(getPixelFormats().contains(getPixelFormatOption().getValue()));
      // The CPU thread count is copied onto the delegate before the delegate is configured.
      delegate.getCpuThreadCount().setValue(getCpuThreadCount().getValue());
      Decision decision = delegate.configure(stream);
      if (gpuDecoder != null ) {
         // The GPU stage is configured with the upstream output track, so upstream must apply and
         // deliver delayed.
         Preconditions.checkState(decision.getDelivery() == Delivery.DELAY && decision.getAction() == Action.APPLY);
         return gpuDecoder.configure(decision.getStream());
      } else {
         return decision;
      }
   }

   @Override
   public synchronized MediaBuffer process(MediaBuffer frame) {
      // This loops only while a flush is stalled. Every other path returns.
      while (true) {
         MediaBuffer decoded = null;
         MediaBuffer rc = null;
         // Once pendingFlush is set, upstream is drained and no longer called. Only the GPU stage
         // is drained with null until reset.
         if (!pendingFlush) {
            decoded = delegate.process(frame);
            if (gpuDecoder == null) {
               return decoded;
            }
            if (isWaitingForInput(frame, decoded)) {
               /* Decoder ist noch nicht ausgelastet, so dass wir noch mehr natürlich nicht rausnehmen... */
               return null;
            }
            pendingFlush = isEndOfStream(frame, decoded);
         }
         try {
            // A null decoded frame here tells the GPU stage to flush. The decoded frame is
            // released even if the GPU stage throws.
            rc = gpuDecoder.process(decoded);
         } finally {
            if (decoded != null) {
               decoded.release();
            }
         }
         // While flushing, upstream produced a frame but the GPU stage returned nothing yet, so
         // the loop pulls again.
         if (isStalled(frame, decoded, rc)) {
            continue;
         }
         return rc;
      }
   }

   /**
    * Returns <code>true</code> if the {@link ClipDecoder}
    * did output <code>null</code> because it required more
    * input to produce something.
    */
   private static boolean isWaitingForInput(MediaBuffer input, MediaBuffer temp) {
      return input != null && temp == null;
   }

   /**
    * Returns <code>true</code> if no input was passed and the upstream
    * decoder returned <code>null</code>, i.e. the upstream decoder is drained.
    */
   private static boolean isEndOfStream(MediaBuffer frame, MediaBuffer decoded) {
      return frame == null && decoded == null;
   }

   /**
    * Returns <code>true</code> if all of the following hold, else <code>false</code>.
    * <ul>
    *  <li><code>frame == null</code></li>
    *  <li><code>upstream != null</code></li>
    *  <li><code>downstream == null</code></li>
    * </ul>
    *
    * Description:
    * We are flushing, we got some output from the
    * upstream decoder but the downstream decoder did only output
    * <code>null</code> to us.
    * <p>
    * If this is the case, pull more output from the upstream decoder.
    */
   private static boolean isStalled(MediaBuffer frame, MediaBuffer upstream, MediaBuffer downstream) {
      return frame == null && upstream != null && downstream == null;
   }


   @Override
   public synchronized void reset() {
      // Clearing the flag lets upstream be called again after a completed flush.
      pendingFlush = false;
      delegate.reset();
      if (gpuDecoder != null) {
         gpuDecoder.reset();
      }
   }

   @Override
   public synchronized void dispose() {
      delegate.dispose();
      if (gpuDecoder != null) {
         gpuDecoder.dispose();
      }
   }

   @Override
   public Attribute2<Allocator> getAllocator() {
      return delegate.getAllocator();
   }

   @Override
   public Attribute2<de.lanteno.media.av.PixelFormat> getPixelFormatOption() {
      // With a GPU backend the pixel format is the GPU decoder's attribute, and only RGB48LE is
      // offered.
      return gpuDecoder != null ? gpuDecoder.getPixelFormat() : delegate.getPixelFormatOption();
   }

   @Override
   public Attribute2<DecodeResolution> getStreamTypeOption() {
      return delegate.getStreamTypeOption();
   }

   @Override
   public Attribute2<Integer> getCpuThreadCount() {
      return delegate.getCpuThreadCount();
   }

   @Override
   public Attribute2<Boolean> getEnableHardwareAcceleration() {
      return delegate.getEnableHardwareAcceleration();
   }

   @Override
   public List<DecodeResolution> getStreamTypes() {
      return delegate.getStreamTypes();
   }

   @Override
   public List<PixelFormat> getPixelFormats() {
      return gpuDecoder != null ? gpuDecoder.getSupportedFormats() : delegate.getPixelFormats();
   }

   @Override
   public <T> Attribute2<T> getAttribute(String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public <T> T getAttributeValue(String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public List<Attribute2> getAttributes() {
      throw new UnsupportedOperationException();
   }
};
