/*
 * Operators that CompositeCriterion places between its joined sub-criteria, printed by enum name.
 */
package de.lanteno.media.components.index;

enum BooleanOperator {
  AND, OR
}
