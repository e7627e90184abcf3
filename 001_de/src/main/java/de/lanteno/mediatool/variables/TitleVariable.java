/*
 * Reads the source's "title" attribute and returns its toString form. When the attribute is
 * absent, an empty string is returned instead of null.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

class TitleVariable extends Variable {

	TitleVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		Object attribute = context.getSource().getAttribute("title");
		if (attribute==null) {
			return "";
		}
		return attribute.toString();
	}

}
