/*
 * Renders the month (1 to 12) of a subclass-supplied date-time as a two-digit, zero-padded string,
 * so March gives "03"; texts come from resource keys built from the key.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class MonthVariable extends Variable {
  public MonthVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS);
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    int month = getDateTime(context).getMonthValue();
    return String.format("%02d", month );
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
