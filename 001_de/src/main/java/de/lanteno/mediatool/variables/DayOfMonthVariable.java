/*
 * Renders the day of month of a subclass-supplied date-time as a two-digit, zero-padded string, so
 * day 7 gives "07". Title and description come from resource texts under the key plus ".Title" and
 * ".Description".
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class DayOfMonthVariable extends Variable {
  public DayOfMonthVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS);
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    int dayOfMonth = getDateTime(context).getDayOfMonth();
    return String.format("%02d", dayOfMonth );
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
