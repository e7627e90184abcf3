/*
 * Maps per-component and packed pixel data types to GL enum values. The packed and Apple types
 * pack several channels into one integer.
 */
package de.lanteno.media.av.opengl;

public enum PixelType {
	
	GL_UNSIGNED_BYTE         (0x1401),
	GL_UNSIGNED_SHORT        (0x1403),
	GL_UNSIGNED_INT_8_8_8_8  (0x8035),
	GL_UNSIGNED_INT_8_8_8_8_REV (0x8367),
	GL_UNSIGNED_SHORT_8_8_APPLE (0x85BA),
	GL_UNSIGNED_SHORT_8_8_REV_APPLE  (0x85BB),
	GL_FLOAT                 (0x1406),
	
	;

	public final int value;

	private PixelType(int value) {
		this.value = value;
	}

}
