/*
 * Keeps reusable IOSurface-backed Metal textures of one size and one pixel format. acquire takes
 * an idle texture or builds a new one. PooledTexture.dispose calls release, which either queues
 * the texture as idle or frees its texture and surface. The allocated count and the idle queue
 * change only inside methods synchronized on the pool, so they stay consistent with each other.
 */
package de.lanteno.braw.decoder;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.metal.MTLDevice;
import de.lanteno.apple.frameworks.jni.metal.MTLPixelFormat;
import de.lanteno.apple.frameworks.jni.metal.MTLTexture;
import de.lanteno.apple.frameworks.jni.metal.MTLTextureDescriptor;
import de.lanteno.jni.objc.id;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class TexturePool {

	private final MTLDevice device;
	final MTLPixelFormat pixelFormat;
	final int width, height;
	private final CVPixelBuffer.CVPixelFormatType pixelFormatType;
	private final int capacity;
	private BlockingQueue<PooledTexture> idle = new LinkedBlockingQueue<>();
	private int allocated = 0;

	TexturePool(MTLDevice device, MTLPixelFormat pixelFormat, int width, int height, int capacity) {
		this.device = device;
		this.pixelFormat = pixelFormat;
		this.capacity = capacity;
		// Only BGRA8Unorm is accepted. It maps to the CoreVideo 32BGRA type used for the surface's
		// pixel format and bytes per element, and any other format fails before a pool exists.
		if (pixelFormat == MTLPixelFormat.MTLPixelFormatBGRA8Unorm) {
			pixelFormatType = CVPixelBuffer.CVPixelFormatType.kCVPixelFormatType_32BGRA;
		} else {
			throw new IllegalArgumentException("Unsupported metal pixel format: "+pixelFormat);
		}
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns a separate, empty pool with the same device, format and capacity. Textures already
	 * taken keep returning to this pool through their own pool field.
	 */
	public TexturePool withSize(int width, int height){
		return new TexturePool(device, pixelFormat, width, height, capacity);
	}

	private PooledTexture createSurface() {
		Map<CFString.CFStringRef, CFNumber.CFNumberRef> d = new LinkedHashMap<>();
		d.put(
			IOSurfaceAPI.widthKey,
			CFNumber.create(this.width)
		);
		d.put(
			IOSurfaceAPI.heightKey,
			CFNumber.create(this.height)
		);
		d.put(
			IOSurfaceAPI.pixelFormatKey,
			CFNumber.create(this.pixelFormatType.value())
		);
		d.put(
			IOSurfaceAPI.bytesPerElementKey,
			CFNumber.create(this.pixelFormatType.toPixelFormat().getBytesPerPixel())
		);
		// The surface is described by a map of CoreFoundation keys to numbers. The texture below
		// is created on plane 0 of that surface without mipmaps, so texture and surface share
		// their pixel storage.
		IOSurfaceAPI.IOSurfaceRef surface = IOSurfaceAPI.IOSurfaceCreate(CFDictionary.create(d));

		MTLTextureDescriptor textureDescriptor = MTLTextureDescriptor.texture2DDescriptorWithPixelFormat_width_height_mipmapped(
			this.pixelFormat.value(),
			this.width,
			this.height,
			false
		);
		MTLTexture texture = this.device.newTextureWithDescriptor_iosurface_plane(
			textureDescriptor,
			surface,
			0
		);


		return new PooledTexture(this, surface, texture);
	}

	synchronized PooledTexture acquire(){
		PooledTexture texture = this.idle.poll();
		if (texture == null) {
			texture = createSurface();
			this.allocated++;
		}
		return texture;
	}

	synchronized void release(PooledTexture texture) {
		// Once allocated reaches capacity, a returned texture is freed instead of queued. For
		// example, with capacity 4 and 4 allocated, the texture is freed and allocated drops to 3.
		if (this.allocated >= this.capacity || texture.pool != this) {
			id.safeRelease(texture.texture);
			CFBase.release(texture.surface);
			this.allocated--;
		} else {
			this.idle.offer(texture);
		}
	}

	synchronized void releaseAll(){
		this.idle.forEach((t) -> {
			id.safeRelease(t.texture);
			CFBase.release(t.surface);
		});
		this.idle.clear();
		this.allocated = 0;
	}
}
