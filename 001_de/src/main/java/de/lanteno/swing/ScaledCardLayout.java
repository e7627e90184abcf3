package de.lanteno.swing;

import java.awt.CardLayout;

/**
 * The card layout of the DPI-scaled panels; the callers give it no gaps, so there is nothing to
 * scale.
 */
public class ScaledCardLayout extends CardLayout {
}
