package de.lanteno.media.av.opengl;

/**
 * The value of each constant is the internalformat enum for glTexImage2D and glTexImage3D.
 */
public enum InternalFormat{
	GL_LUMINANCE16(0x8042), // GL_LUMINANCE16
	GL_LUMINANCE(0x1909), // GL_LUMINANCE
	GL_R8(0x8229), // GL_R8
	GL_R16(0x822A), // GL_R16
	GL_RG8(0x822B), // GL_RG8
	GL_RG16(0x822C), // GL_RG16
	GL_RGB(0x1907), // GL_RGB
	GL_RGB8(0x8051), // GL_RGB8
	GL_RGBA(0x1908), // GL_RGBA
	GL_RGBA8(0x8058), // GL_RGBA8
	GL_RGBA16(0x805B), // GL_RGBA16
	GL_RGBA16F(0x881A), // GL_RGBA16F
	GL_RGBA32F(0x8814); // GL_RGBA32F

	public final int value;

	private InternalFormat(int value){
		this.value = value;
	}
}
