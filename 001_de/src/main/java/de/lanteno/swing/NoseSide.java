/*
 * Nose placements passed to NoseBackgroundPainter; LEFT and LEFT_TOP also widen NosePanel's left
 * inset.
 */
package de.lanteno.swing;

public enum NoseSide {LEFT, LEFT_TOP, NONE}
