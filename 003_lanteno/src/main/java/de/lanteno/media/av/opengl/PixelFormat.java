/*
 * Maps client pixel-data layouts to GL enum values. It covers core channel orders, including BGR
 * and BGRA, the legacy luminance format and two Apple 4:2:2 extension formats.
 */
package de.lanteno.media.av.opengl;

public enum PixelFormat {
	
	// Core
	GL_RED                (0x1903),
	GL_RG                 (0x8227),
	GL_RGB                (0x1907),
	GL_BGR                (0x80E0),
	GL_RGBA               (0x1908),
	GL_BGRA               (0x80E1),
	
	// Legacy
	GL_LUMINANCE          (0x1909),
	
	GL_YCBCR_422_APPLE    (0x85B9),
	GL_RGB_422_APPLE      (0x8A1F),
	;
	
	public final int value;
	
	private PixelFormat(int value) {
		this.value = value;
	}    
	
}
