package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

@Include(value = "CoreVideo/CVOpenGLTextureCache.h")
public class CVOpenGLTextureCache$CVOpenGLTextureCacheRef extends CFBase.CFTypeRef<CVOpenGLTextureCache$CVOpenGLTextureCacheRef> {

    /**
     * Private, so ordinary Java code elsewhere cannot wrap an arbitrary native address as a cache
     * reference.
     */
    private CVOpenGLTextureCache$CVOpenGLTextureCacheRef(long address) {
        super(address, CVOpenGLTextureCache$CVOpenGLTextureCacheRef.class);
    }
}
