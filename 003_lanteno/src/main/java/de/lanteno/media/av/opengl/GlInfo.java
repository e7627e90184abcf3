/*
 * Reads driver identification strings through GL: vendor, version, renderer and the full extension
 * list.
 */
package de.lanteno.media.av.opengl;

import java.util.ArrayList;
import java.util.List;

public class GlInfo {

	public static String getVendor() {
		return GL.getString(StringName.GL_VENDOR);
	}

	public static String getVersion() {
		return GL.getString(StringName.GL_VERSION);
	}

	public static String getRenderer() {
		return GL.getString(StringName.GL_RENDERER);
	}

	public static List<String> getExtensions() {
		// GL_NUM_EXTENSIONS gives the count, and each name is then fetched by index, so a count of
		// zero returns an empty list.
		int count = GL.getInteger(GetParam.GL_NUM_EXTENSIONS);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(GL.getStringi(StringName.GL_EXTENSIONS, i));
		}
		return list;
	}

}
