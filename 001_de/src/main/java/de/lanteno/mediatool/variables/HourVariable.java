/*
 * Renders the hour (0 to 23) of a subclass-supplied date-time as a two-digit, zero-padded string,
 * so hour 5 gives "05"; texts come from resource keys built from the key.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class HourVariable extends Variable {
  public HourVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS);
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    int hour = getDateTime(context).getHour();
    return String.format("%02d", hour );
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
