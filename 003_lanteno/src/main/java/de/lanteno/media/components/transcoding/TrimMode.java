/*
 * Three trim choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum TrimMode {

  NONE, IN2OUT, GIVEN_LIMITS;

}
