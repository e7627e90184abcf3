/*
 * Lists the GL string-query names, each with its GL enum value, as used by GlInfo.
 */
package de.lanteno.media.av.opengl;

public enum StringName {
	
	GL_VENDOR                     (0x1F00),
	GL_RENDERER                   (0x1F01),
	GL_VERSION                    (0x1F02),
	GL_EXTENSIONS                 (0x1F03),
	;

	public final int value;

	private StringName(int value) {
		this.value = value;
	}
	
}
