/*
 * Java bindings to the CoreVideo OpenGL texture cache. A cache is created for a CGL context and
 * pixel format, and that cache is then used to turn image buffers into OpenGL textures. Create and
 * texture calls return a CVReturn status and hand back the new reference through a Pointer
 * out-parameter. Callers manage the cache's lifetime with the retain and release calls, and use
 * flush to trim it.
 */
package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLContextObj;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLPixelFormatObj;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Pointer;

/**
 * The native methods below are bound from the named library, with the CoreVideo header supplying
 * their C declarations.
 */
@NativeLibrary(name = "AppleFrameworks")
@Include(value = "CoreVideo/CVOpenGLTextureCache.h")
public class CVOpenGLTextureCache extends Library {

	//CVReturn CVOpenGLTextureCacheCreate(CFAllocatorRef allocator, CFDictionaryRef cacheAttributes, CGLContextObj cglContext, CGLPixelFormatObj cglPixelFormat, CFDictionaryRef textureAttributes, CVOpenGLTextureCacheRef *cacheOut);
    public static native CVReturn CVOpenGLTextureCacheCreate(CFBase.CFAllocatorRef allocator, CFDictionary.CFDictionaryRef cacheAttributes, CGLContextObj cglContext, CGLPixelFormatObj cglPixelFormat, CFDictionary.CFDictionaryRef textureAttributes, Pointer<CVOpenGLTextureCacheRef> cacheOut);


	//void CVOpenGLTextureCacheRelease(CVOpenGLTextureCacheRef textureCache);
	public static native void CVOpenGLTextureCacheRelease(CVOpenGLTextureCacheRef textureCache);

	//CVOpenGLTextureCacheRef CVOpenGLTextureCacheRetain(CVOpenGLTextureCacheRef textureCache);
	public static native CVOpenGLTextureCacheRef CVOpenGLTextureCacheRetain(CVOpenGLTextureCacheRef textureCache);

	/**
	 * Wraps the private native call and always passes 0 as the CVOptionFlags, so callers cannot
	 * pick flush options.
	 */
	public static void flush(CVOpenGLTextureCacheRef textureCache){
		CVOpenGLTextureCacheFlush(textureCache, 0);
	}

	//void CVOpenGLTextureCacheFlush(CVOpenGLTextureCacheRef textureCache, CVOptionFlags options);
	private static native void CVOpenGLTextureCacheFlush(CVOpenGLTextureCacheRef textureCache, long options);

	// CVReturn CVOpenGLTextureCacheCreateTextureFromImage(CFAllocatorRef allocator, CVOpenGLTextureCacheRef textureCache, CVImageBufferRef sourceImage, CFDictionaryRef textureAttributes, CVOpenGLTextureRef *textureOut);
	public static native CVReturn CVOpenGLTextureCacheCreateTextureFromImage(CFBase.CFAllocatorRef allocator, CVOpenGLTextureCacheRef textureCache, CVImageBuffer$CVImageBufferRef cvImageBuffer, CFDictionary.CFDictionaryRef textureAttributes, Pointer<CVOpenGLTexture$CVOpenGLTextureRef> textureOut);

    /**
     * Typed Java handle for the native cache reference that is returned through the create call's
     * out-pointer.
     */
    @Include(value = "CoreVideo/CVOpenGLTextureCache.h")
    public static class CVOpenGLTextureCacheRef extends CFBase.CFTypeRef<CVOpenGLTextureCacheRef> {

        /**
         * Passes its own class along with the raw address so the generic CFTypeRef base is tied to
         * this concrete reference type.
         */
        private CVOpenGLTextureCacheRef(long address) {
            super(address, CVOpenGLTextureCacheRef.class);
        }
    }
}
