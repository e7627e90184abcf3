/*
 * Matches table cells by validation severity. A ValidationIssue matches when its severity equals
 * the configured level. A null cell matches only the predicate whose level is null, and any other
 * value never matches. The three shared instances cover warnings, errors and the no-issue case.
 */
package de.lanteno.mediatool.naming;

import java.awt.Component;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

class StatusHighlightPredicate implements HighlightPredicate {

  public static StatusHighlightPredicate WARNING_PREDICATE =
      new StatusHighlightPredicate(IssueSeverity.WARNING);

  public static StatusHighlightPredicate ERROR_PREDICATE =
      new StatusHighlightPredicate(IssueSeverity.ERROR);

  public static StatusHighlightPredicate NO_ERROR_PREDICATE = new StatusHighlightPredicate(null);

  private final IssueSeverity level;

  /**
   * <p>Constructor for StatusHighlightPredicate.</p>
   * 
   * @param level a {@link de.lanteno.mediatool.naming.IssueSeverity} object.
   */
  public StatusHighlightPredicate(IssueSeverity level) {
    this.level = level;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isHighlighted(Component component, ComponentAdapter adapter) {

    Object value = adapter.getValue();

    // A null level means no issue, so NO_ERROR_PREDICATE highlights empty problem cells and
    // nothing else.
    if (value == null) {
      return level == null;
    }
    return (value instanceof ValidationIssue)
        ? ((ValidationIssue) value).getSeverity() == level
        : false;

  }
}
