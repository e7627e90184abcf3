/*
 * Formats a width and height as one string, so 1920 and 1080 give 1920x1080.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

final class DimensionsVariable extends DimensionVariable {

	DimensionsVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	public Object formatDimensions(int width, int height) {
		return width + "x" + height;
	}
}
