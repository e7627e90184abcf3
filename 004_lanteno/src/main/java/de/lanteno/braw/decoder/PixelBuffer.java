/*
 * Pairs an IOSurface with a Metal texture taken from a PixelBufferPool; dispose hands the pair
 * back to that pool rather than freeing it.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.metal.MTLTexture;
import de.lanteno.base.Disposable;

class PixelBuffer implements Disposable {

  final PixelBufferPool pool;
  public final IOSurfaceRef surface;
  public final MTLTexture texture;
  /**
   * Copied from the pool when the buffer is created.
   */
  final int width;
  final int height;

  protected PixelBuffer(PixelBufferPool pool, IOSurfaceRef surface, MTLTexture texture) {
    this.pool = pool;
    this.surface = surface;
    this.texture = texture;
    this.width = pool.width;
    this.height = pool.height;
  }

  @Override
  public void dispose() {
    pool.release(this);
  }
}
