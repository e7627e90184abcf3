/*
 * Two speed change choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum SpeedMode {

  CHANGE_SPEED, TIME_STRETCH;

}
