/*
 * Base of all query criteria: toString yields the subclass's toQueryString text, with "NOT " in
 * front when the criterion is negated.
 */
package de.lanteno.media.components.index;

public abstract class Criterion {
  public abstract String toQueryString();

  /**
   * Returns this, so negation can be chained onto construction, as QueryFactory.notEmpty does.
   */
  public Criterion setNegated(boolean pNegated) {
    negated = pNegated;
    return this;
  }

  @Override
  public final String toString() {
    String string = toQueryString();
    return negated ? "NOT " + string : string;
  }

  private boolean negated;
}
