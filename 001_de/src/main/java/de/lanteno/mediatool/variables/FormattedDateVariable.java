/*
 * Formats a subclass-supplied date-time with the pattern stored under the dateFormat definition,
 * falling back to its default "yyyyMMdd", in the default locale. The constructor declares
 * dateFormat as the one definition this variable accepts.
 */
package de.lanteno.mediatool.variables;

import com.google.common.collect.ImmutableSet;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

public abstract class FormattedDateVariable extends Variable {
  public FormattedDateVariable(String name, String key) {
    super(
        name,
        Resources.getText(key + ".Title"),
        Resources.getText(key + ".Description"),
        Variables.ALL_KINDS,
        ImmutableSet.of(VariableDefinition.dateFormat));
  }


  @Override
  public Object evaluate(final EvaluationContext context) {
    String pattern = context.getValue(VariableDefinition.dateFormat).orElseGet(VariableDefinition.dateFormat::getDefaultValue);
    LocalDateTime dateTime = getDateTime(context);
    DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
        .toFormatter(Locale.getDefault());
    // Slashes and colons are removed from the formatted text, so a pattern "HH:mm" yields "0930"
    // where it would otherwise give "09:30".
    return formatter.format(dateTime).replace("/", "").replace(":", "");
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
