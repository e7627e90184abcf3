/*
 * Reads the source's title attribute under Variables.titleKey. Returns its string form, or an
 * empty string when the attribute is null.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

final class MarkerTitleVariable extends Variable {

	MarkerTitleVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		Object value = context.getSource().getAttribute(Variables.titleKey);
		if (value == null) {
			return "";
		}
		return value.toString();
	}
}
