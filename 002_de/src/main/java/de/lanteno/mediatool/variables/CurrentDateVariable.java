/*
 * Formats the current time with the date-format option or that option's default, then removes
 * every slash and colon from the resulting text.
 */
package de.lanteno.mediatool.variables;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;
import java.util.Set;

final class CurrentDateVariable extends Variable {

	CurrentDateVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		String datePattern = context.getValue(VariableDefinition.DATE_FORMAT).orElseGet(VariableDefinition.DATE_FORMAT::getDefaultValue);
		// Month and day names follow the default locale, and the pattern HH:mm gives four digits
		// because the colon is dropped.
		return new DateTimeFormatterBuilder().appendPattern(datePattern).toFormatter(Locale.getDefault()).format(ZonedDateTime.now())
				.replace("/", "")
				.replace(":", "");
	}

}
