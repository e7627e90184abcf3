/*
 * SVG source and color that SvgIcon renders as one overlay layer over its base image.
 */
package de.lanteno.swing;

import java.awt.Color;

public class OverlaySpec {

    final String source;
    final Color  color;

    public OverlaySpec(String source, Color color) {
        this.source = source;
        this.color = color;
    }

}
