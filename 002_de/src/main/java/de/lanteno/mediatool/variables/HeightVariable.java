/*
 * Dimension variable that keeps only the height and returns it as a boxed int rather than as text.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

final class HeightVariable extends DimensionVariable {

	HeightVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	public Object formatDimensions(int width, int height) {
		return height;
	}

}
