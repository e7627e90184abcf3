package de.lanteno.swing.plaf.dark;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Wheel scrolling of a DarkScrollPaneUI along both axes: a wheel turned with shift down (how
 * horizontal trackpad and tilt-wheel moves arrive) scrolls horizontally, any other vertically.
 * When the scroll bar of that axis is hidden, the other axis scrolls. Fractional wheel rotations
 * of trackpads are kept, so small moves scroll by a few pixels.
 */
class XYMouseWheelHandler implements MouseWheelListener {

    final DarkScrollPaneUI ui;

    XYMouseWheelHandler(DarkScrollPaneUI ui) {
        this.ui = ui;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        JScrollPane scrollPane = (JScrollPane) e.getComponent();
        if (!scrollPane.isWheelScrollingEnabled() || e.getPreciseWheelRotation() == 0) {
            return;
        }
        JScrollBar bar = e.isShiftDown() ? scrollPane.getHorizontalScrollBar() : scrollPane.getVerticalScrollBar();
        if (bar == null || !bar.isVisible()) {
            bar = e.isShiftDown() ? scrollPane.getVerticalScrollBar() : scrollPane.getHorizontalScrollBar();
        }
        if (bar == null || !bar.isVisible()) {
            return;
        }
        int direction = e.getPreciseWheelRotation() < 0 ? -1 : 1;
        int step = e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL
                ? bar.getUnitIncrement(direction) * e.getScrollAmount()
                : bar.getBlockIncrement(direction);
        int delta = (int) Math.round(e.getPreciseWheelRotation() * step);
        if (delta == 0) {
            delta = direction;
        }
        int value = Math.max(bar.getMinimum(), Math.min(bar.getValue() + delta, bar.getMaximum() - bar.getVisibleAmount()));
        bar.setValue(value);
        e.consume();
    }
}
