/*
 * Lists the pixel unpack-store parameters, each with its GL enum value, which control how uploaded
 * rows are read.
 */
package de.lanteno.media.av.opengl;

public enum PixelStore {
	
	GL_UNPACK_ALIGNMENT   (0x0CF5),
	GL_UNPACK_ROW_LENGTH  (0x0CF2),
	GL_UNPACK_SWAP_BYTES  (0x0CF0),
	;

	public final int value;

	private PixelStore(int value) {
		this.value = value;
	}

}
