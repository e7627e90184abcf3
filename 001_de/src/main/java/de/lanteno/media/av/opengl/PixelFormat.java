package de.lanteno.media.av.opengl;

/**
 * The value of each constant is the OpenGL format enum for uploads and reads. GL_RGB, GL_RGBA and
 * GL_LUMINANCE share their numbers with the InternalFormat constants of the same name.
 */
public enum PixelFormat {
	GL_RED(0x1903), // GL_RED 
	GL_RG(0x8227), // GL_RG 
	GL_RGB(0x1907), // GL_RGB 
	GL_BGR(0x80E0), // GL_BGR 
	GL_RGBA(0x1908), // GL_RGBA 
	GL_BGRA(0x80E1), // GL_BGRA 
	GL_LUMINANCE(0x1909), // GL_LUMINANCE 
	GL_YCBCR_422_APPLE(0x85B9), // GL_YCBCR_422_APPLE 
	GL_RGB_422_APPLE(0x8A1F); // GL_RGB_422_APPLE 

	public final int value;

	private PixelFormat(int value) {
		this.value = value;
	}
}
