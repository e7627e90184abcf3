/*
 * Java peer of a CoreVideo OpenGL texture reference, typed as an image buffer.
 */
package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.jni.Include;

@Include(value = "CoreVideo/CVOpenGLTexture.h")
public class CVOpenGLTexture$CVOpenGLTextureRef extends CVImageBuffer$CVImageBufferRef<CVOpenGLTexture$CVOpenGLTextureRef> {

	private CVOpenGLTexture$CVOpenGLTextureRef(long peerRef) {
		// Passing its own class binds the base type to this reference.
		super(peerRef, CVOpenGLTexture$CVOpenGLTextureRef.class);
	}
}
