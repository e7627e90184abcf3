/*
 * Size hints attached to variable definitions; a definition may carry several, as globalIndex
 * pairs SHORT with RESETTABLE.
 */
package de.lanteno.mediatool.variables;

public enum VariableLength {
  UNDEFINED,
  SHORT,
  MEDIUM,
  LONG,
  MULTILINE,
  RESETTABLE
}
