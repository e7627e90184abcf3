/*
 * Lends IOSurface-backed Metal textures of one size in BGRA8 format. acquire takes an idle buffer
 * or creates a new one, and it never blocks or refuses. release, reached through
 * PixelBuffer.dispose, queues the buffer for reuse while the live count is under maxBuffers and
 * otherwise frees its texture and surface. drain frees every idle buffer. The methods that touch
 * the queue and the count are synchronized, so buffers can be returned from any thread.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelFormatType;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.metal.MTLDevice;
import de.lanteno.apple.frameworks.jni.metal.MTLPixelFormat;
import de.lanteno.apple.frameworks.jni.metal.MTLTexture;
import de.lanteno.apple.frameworks.jni.metal.MTLTextureDescriptor;
import de.lanteno.jni.objc.id;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class PixelBufferPool {

  private final MTLDevice device;
  final MTLPixelFormat pixelFormat;
  final int width;
  final int height;
  private final CVPixelFormatType cvPixelFormat;
  private final int maxBuffers;

  private BlockingQueue<PixelBuffer> freeBuffers = new LinkedBlockingQueue<>();
  /**
   * Counts live buffers, idle or lent out; acquire increments it, and release decrements it only
   * when it destroys a buffer.
   */
  private int buffersCreated = 0;

  /**
   * Only BGRA8Unorm is accepted, mapped to the 32BGRA CoreVideo type; any other format throws.
   */
  PixelBufferPool(MTLDevice device, MTLPixelFormat pixelFormat, int width, int height, int maxBuffers) {
    this.device = device;
    this.pixelFormat = pixelFormat;
    this.maxBuffers = maxBuffers;
    if (pixelFormat == MTLPixelFormat.MTLPixelFormatBGRA8Unorm) {
      this.cvPixelFormat = CVPixelFormatType.kCVPixelFormatType_32BGRA;
      this.width = width;
      this.height = height;
    }
    else {
      throw new IllegalArgumentException("Unsupported metal pixel format: " + pixelFormat);
    }
  }

  /**
   * Returns a separate pool that shares device, format and cap; buffers already lent by this pool
   * still return here.
   */
  public PixelBufferPool withSize(int width, int height) {
    return new PixelBufferPool(device, pixelFormat, width, height, maxBuffers);
  }

  /**
   * The surface is described by width, height, format code and bytes per element, and the texture
   * is created on plane 0 of that surface, so both views share the same pixel memory.
   */
  private PixelBuffer createBuffer() {
    Map properties = new LinkedHashMap<>();
    properties.put((CFStringRef) CFBase.wrap(IOSurfaceAPI.kIOSurfaceWidth), CFNumber.create(width));
    properties.put((CFStringRef) CFBase.wrap(IOSurfaceAPI.kIOSurfaceHeight), CFNumber.create(height));
    properties.put((CFStringRef) CFBase.wrap(IOSurfaceAPI.kIOSurfacePixelFormat), CFNumber.create(cvPixelFormat.value()));
    properties.put((CFStringRef) CFBase.wrap(IOSurfaceAPI.kIOSurfaceBytesPerElement),
        CFNumber.create(cvPixelFormat.toPixelFormat().getBytesPerPixel()));
    IOSurfaceRef surface = IOSurfaceAPI.IOSurfaceCreate(CFDictionary.create(properties));
    MTLTextureDescriptor descriptor = MTLTextureDescriptor.texture2DDescriptorWithPixelFormat_width_height_mipmapped(
        pixelFormat.value(), width, height, false);
    MTLTexture texture = device.newTextureWithDescriptor_iosurface_plane(descriptor, surface, 0);
    return new PixelBuffer(this, surface, texture);
  }

  synchronized PixelBuffer acquire() {
    PixelBuffer buffer = freeBuffers.poll();
    if (buffer == null) {
      buffer = createBuffer();
      buffersCreated++;
    }
    return buffer;
  }

  synchronized void release(PixelBuffer buffer) {
    // Example with maxBuffers 4: at count 3 the buffer is queued; at count 4 it is destroyed and
    // the count drops to 3. Buffers from another pool are always destroyed.
    if (buffersCreated < maxBuffers && buffer.pool == this) {
      freeBuffers.offer(buffer);
    }
    else {
      id.safeRelease(buffer.texture);
      CFBase.release(buffer.surface);
      buffersCreated--;
    }
  }

  /**
   * Frees only idle buffers and restarts the count at zero.
   */
  synchronized void drain() {
    freeBuffers.forEach(e -> {
      id.safeRelease(e.texture);
      CFBase.release(e.surface);
    });
    freeBuffers.clear();
    buffersCreated = 0;
  }
}
