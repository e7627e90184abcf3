/*
 * Pairs an IOSurface with a Metal texture built over it and remembers the pool that made them;
 * dispose hands both back to that pool instead of freeing them.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.metal.MTLTexture;
import de.lanteno.base.Disposable;

class PooledTexture implements Disposable {

	final TexturePool pool;
	public final IOSurfaceAPI.IOSurfaceRef surface;
	public final MTLTexture texture;
	final int width, height;

	protected PooledTexture(TexturePool pool, IOSurfaceAPI.IOSurfaceRef surface, MTLTexture texture) {
		this.pool = pool;
		this.surface = surface;
		this.texture = texture;
		this.width = pool.width;
		this.height = pool.height;
	}

	@Override
	public void dispose() {
		this.pool.release(this);
	}
}
