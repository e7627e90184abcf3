/*
 * Returns only the width of the width and height passed to computeValue, boxed as an Integer.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

class WidthVariable extends DimensionVariable {

	WidthVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	public Object computeValue(int w, int h) {
		return w;
	}
	
}
