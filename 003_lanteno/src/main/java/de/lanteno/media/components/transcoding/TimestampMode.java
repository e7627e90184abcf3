/*
 * Five timestamp handling choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum TimestampMode {

  KEEP_IF_POSSIBLE, START_AT_ZERO, FROM_FILE_CREATION_TIMESTAMP, SUPPRESS, OVERRIDE;

}
