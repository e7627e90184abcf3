/*
 * Combines several criteria into one query string by joining them with a single boolean operator
 * and wrapping nested composites in parentheses.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CompositeCriterion extends Criterion {
  private final List<Criterion> criteria = new ArrayList<>();

  private final BooleanOperator operator;

  CompositeCriterion(BooleanOperator pOperator, Criterion... pCriteria) {
    operator = pOperator;
    criteria.addAll(Arrays.asList(pCriteria));
  }

  @Override
  public String toQuery() {
    // Each part is written by its toString, so with AND and parts a, b the result is "a AND b",
    // and a nested composite c appears as "(c)".
    return Joiner.on(" " + operator + " ").join(Iterables.transform(criteria, new ParenthesizingFunction(this)));
  }
}
