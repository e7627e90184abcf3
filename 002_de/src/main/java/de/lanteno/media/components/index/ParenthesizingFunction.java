/*
 * Wraps nested composite criteria in parentheses when CompositeCriterion joins its parts, so a
 * nested OR inside an AND keeps its grouping.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Function;

class ParenthesizingFunction implements Function<Object,Object> {
  final CompositeCriterion composite;

  ParenthesizingFunction(CompositeCriterion pComposite) {
    composite = pComposite;
  }

  @Override
  public Object apply(Object pInput) {
    return pInput instanceof CompositeCriterion ? "(" + pInput.toString() + ")" : pInput;
  }
}
