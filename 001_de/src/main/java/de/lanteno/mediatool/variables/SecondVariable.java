/*
 * Renders the second of a subclass-supplied date-time as a two-digit, zero-padded string, so
 * second 9 gives "09"; texts come from resource keys built from the key.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class SecondVariable extends Variable {
  public SecondVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS);
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    int second = getDateTime(context).getSecond();
    return String.format("%02d", second );
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
