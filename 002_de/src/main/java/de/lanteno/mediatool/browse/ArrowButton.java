/*
 * A button whose only icon is a painted arrow; the arrow's direction lives in the painter, so
 * reading, setting and flipping the direction all go through that painter rather than a field of
 * the button.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.swing.IconSize;
import de.lanteno.swing.PainterIcon;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.UIManager;

public class ArrowButton extends JButton {

    private final ArrowIconPainter painter;

    public ArrowButton(ArrowDirection initialDirection) {
        Preconditions.checkNotNull(initialDirection);

        // The arrow takes the look-and-feel colour under the key "text" at construction time and
        // is painted at the painter's LARGE size.
        this.painter = new ArrowIconPainter(UIManager.getColor("text"), ArrowIconPainter.Size.LARGE, initialDirection.toPainterDirection());
        // The painted icon is given the SMALL icon dimensions, whatever size the painter itself
        // uses.
        setIcon(new PainterIcon(painter, new Dimension(IconSize.SMALL.getWidth(), IconSize.SMALL.getHeight())));
    }

    public void flipDirection() {
        // Reads the current painter direction, maps it back to an ArrowDirection and applies its
        // opposite, so UP becomes DOWN and LEFT becomes RIGHT.
        setDirection(ArrowDirection.fromPainterDirection(painter.getDirection()).opposite());
    }

    public void setDirection(ArrowDirection newDirection) {
        // Compares in painter terms so that setting the direction it already has causes no
        // repaint.
        boolean changed = newDirection.toPainterDirection() != painter.getDirection();
        if (changed) {
            painter.setDirection(newDirection.toPainterDirection());
            repaint();
        }
    }

    public ArrowDirection getDirection() {
        return ArrowDirection.fromPainterDirection(this.painter.getDirection());
    }
}
