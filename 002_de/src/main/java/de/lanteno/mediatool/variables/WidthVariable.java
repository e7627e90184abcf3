/*
 * Dimension variable that keeps only the width and returns it as a boxed int rather than as text.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

final class WidthVariable extends DimensionVariable {

	WidthVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}
	
	@Override
	public Object formatDimensions(int width, int height) {
		return width;
	}

}
