/*
 * Common id accessor through which format and asset resources are referenced and their used names
 * collected.
 */
package de.lanteno.apple.fcpxml;

public interface Identifiable {
  String getId();
}
