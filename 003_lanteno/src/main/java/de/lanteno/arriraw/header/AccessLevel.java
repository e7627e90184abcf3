/*
 * Two access tiers, BASIC and ADVANCED, given as the level of each CameraProperty tag on the
 * header accessors.
 */
package de.lanteno.arriraw.header;

public enum AccessLevel {
  BASIC,
  ADVANCED
}
