/*
 * Three scaling choices a preset stores; TranscodingPreset starts at NONE.
 */
package de.lanteno.media.components.options;

public enum ScaleMode {
  NONE, IN2OUT, GIVEN_LIMITS;
}
