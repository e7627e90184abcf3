/*
 * An arrow painter fixed at LARGE size, centred at (8, 4) instead of at the area centre.
 */
package de.lanteno.swing.plaf.dark.painter;

import java.awt.Paint;

public class NavigatorArrowIconPainter extends ArrowIconPainter {
    public NavigatorArrowIconPainter(Paint pen, Direction direction) {
        super(pen, Size.LARGE, direction, 8, 4);
    }
}
