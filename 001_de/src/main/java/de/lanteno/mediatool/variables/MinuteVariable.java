/*
 * Renders the minute of a subclass-supplied date-time as a two-digit, zero-padded string, so
 * minute 4 gives "04"; texts come from resource keys built from the key.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class MinuteVariable extends Variable {
  public MinuteVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS);
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    int minute = getDateTime(context).getMinute();
    return String.format("%02d", minute );
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
