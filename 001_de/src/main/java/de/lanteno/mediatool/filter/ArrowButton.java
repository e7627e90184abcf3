/*
 * Shows a large arrow, painted in the look-and-feel "text" color, that mirrors a SortDirection.
 * The painter holds the only copy of the direction, so every getter and setter converts to or from
 * its arrow direction.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.swing.PainterIcon;
import de.lanteno.swing.Size;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.UIManager;

public class ArrowButton extends JButton {

    private final ArrowIconPainter painter;

    public ArrowButton(SortDirection direction) {
        super();

        // direction must be non-null. It fixes the painter's initial arrow, and the icon gets a
        // DPI-scaled small size.
        Preconditions.checkNotNull(direction);
        this.painter = new ArrowIconPainter(UIManager.getColor("text"), ArrowIconPainter.Size.LARGE, direction.toArrowDirection());
        this.setIcon(new PainterIcon(painter, new Dimension(
                DpiScaler.scale(Size.SMALL.getWidth()),
                DpiScaler.scale(Size.SMALL.getHeight()))));
    }

    public void syncDirection() {
        // Flips the arrow: a button showing one direction is set to that direction's opposite.
        setDirection(SortDirection.fromArrowDirection(painter.getDirection()).opposite());
    }

    public void setDirection(SortDirection direction) {
        // Repaints only on a real change, so setting the current direction again does nothing.
        if (!(direction.toArrowDirection() == painter.getDirection())) {
            painter.setDirection(direction.toArrowDirection());
            repaint();
        }
    }

    public SortDirection getDirection() {
        return SortDirection.fromArrowDirection(painter.getDirection());
    }
}
