/*
 * Formats the media's last-modified time with the date-format option or that option's default.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;
import java.util.Set;

final class LastModifiedDateVariable extends Variable {

	LastModifiedDateVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		String dateFormat = context.getValue(VariableDefinition.DATE_FORMAT).orElseGet(VariableDefinition.DATE_FORMAT::getDefaultValue);
		// The timestamp becomes a local date-time in the system zone before formatting. Unlike the
		// current-date variable, this keeps slashes and colons.
		return new DateTimeFormatterBuilder().appendPattern(dateFormat).toFormatter(Locale.getDefault())
				.format(LocalDateTime.ofInstant(context.getSource().getMedia().getLastModifiedDate().toInstant(), ZoneId.systemDefault()));
	}
}
