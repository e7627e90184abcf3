/*
 * Pairs an overlay SVG source with the tint SvgIcon renders it with.
 */
package de.lanteno.swing;

import java.awt.Color;

public class SvgOverlay {

    final String source;
    final Color tint;

    public SvgOverlay(String source, Color tint) {
        this.source = source;
        this.tint = tint;
    }
}
