/*
 * Formats a local date-time supplied by the subclass with the pattern from the timeFormat key. The
 * label and description come from resources under resourceKey plus ".Title" and ".Description",
 * and the variable applies in all context kinds.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

public abstract class DateTimeFormatVariable extends Variable {

	public DateTimeFormatVariable(String alias, String resourceKey) {
		super(alias, Resources.getText(resourceKey + ".Title"), Resources.getText(resourceKey + ".Description"), Variables.ALL_KINDS, ImmutableSet.of(VariableDefinition.timeFormat));
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		String s = context.getValue(VariableDefinition.timeFormat).orElseGet(VariableDefinition.timeFormat::getDefaultValue);
		// Slashes and colons are removed after formatting, so the pattern "HH:mm" at 14:30 gives
		// "1430". An invalid pattern makes appendPattern throw IllegalArgumentException.
		return new DateTimeFormatterBuilder().appendPattern(s)
				.toFormatter(Locale.getDefault())
				.format(resolveTime(context))
				.replace("/", "")
				.replace(":", "");
	}

	public abstract LocalDateTime resolveTime(EvaluationContext context);
}
