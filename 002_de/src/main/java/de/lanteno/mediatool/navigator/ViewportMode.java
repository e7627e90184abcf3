/*
 * Selects which axis NavigatorViewportLayout matches to the viewport's parent.
 */
package de.lanteno.mediatool.navigator;

public enum ViewportMode {
  WIDTH, HEIGHT
}
