/*
 * Pixel-unpacking parameters for GL.pixelStorei, each holding its GL constant.
 */
package de.lanteno.media.av.opengl;

public enum PixelStore {
	GL_UNPACK_ROW_LENGTH(0xCF2), // GL_UNPACK_ROW_LENGTH 
	GL_UNPACK_SWAP_BYTES(0xCF0); // GL_UNPACK_SWAP_BYTES 

	public final int value;

	private PixelStore(int value) {
		this.value = value;
	}
}
