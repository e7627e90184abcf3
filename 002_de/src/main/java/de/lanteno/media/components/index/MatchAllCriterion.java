/*
 * Criterion that matches every document, using the all-fields wildcard query *:*.
 */
package de.lanteno.media.components.index;

final class MatchAllCriterion extends Criterion {
  @Override
  public String toQuery() {
    return "*:*";
  }
}
