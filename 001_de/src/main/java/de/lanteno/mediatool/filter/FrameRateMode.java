/*
 * Three frame rate modes: ANY, FIXED and VARIABLE.
 */
package de.lanteno.mediatool.filter;

enum FrameRateMode {
  ANY,
  FIXED,
  VARIABLE;
}
