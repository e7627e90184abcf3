/*
 * Renders the year of a subclass-supplied date-time as a plain decimal string without padding, so
 * year 987 gives "987"; texts come from resource keys built from the key.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.Resources;

import java.time.LocalDateTime;

public abstract class YearVariable extends Variable {
  public YearVariable(String name, String key) {
    super(name, Resources.getText(key + ".Title"), Resources.getText(key + ".Description"), Variables.ALL_KINDS );
  }

  @Override
  public Object evaluate(final EvaluationContext context) {
    return Integer.toString(getDateTime(context).getYear());
  }

  public abstract LocalDateTime getDateTime(EvaluationContext context);
}
