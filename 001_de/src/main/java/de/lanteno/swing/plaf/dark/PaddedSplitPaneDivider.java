/*
 * Split pane divider whose component is larger than the divider the layout asks for. setBounds
 * extends the bounds by the padding on both sides and moves them by the UI's dividerOffset, while
 * paint fills only the requested, unpadded area with the dark background. Drag locations are
 * shifted by paddingBefore to match DarkSplitPaneUI.getDividerLocation. With mixing enabled, the
 * divider is not opaque and passes the unpadded area, moved to window coordinates, to
 * setMixingCutoutShape.
 */
package de.lanteno.swing.plaf.dark;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The underlying BasicSplitPaneDivider behaviors are modified as follows
 * in order to support padding:
 * <ul>
 *     <li>setBounds(int x, int y, int width, int height) applies the padding to the bounds.</li>
 *     <li>dragging adds the padding before the divider to the location.</li>
 * </ul>
 *
 * Additionally, a {@link #paint(Graphics g)} method is provided that draws the non-padded divider.
 */
class PaddedSplitPaneDivider extends BasicSplitPaneDivider {

    /**
     * dividerBounds holds the last bounds requested at the plain divider size; paddedBounds holds
     * those bounds extended; cutoutBounds is a reused buffer.
     */
    private final Rectangle
            paddedBounds = new Rectangle(),
            dividerBounds = new Rectangle(),
            cutoutBounds = new Rectangle();

    final DarkSplitPaneUI splitPaneUI;

    public PaddedSplitPaneDivider(DarkSplitPaneUI splitPaneUI, BasicSplitPaneUI ui) {
        super(ui);
        this.splitPaneUI = splitPaneUI;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Only calls whose size across the split equals dividerSize update the stored bounds.
        // Example with a horizontal split, padding 4, offset 0 and a request of (100,0,10,300):
        // the padded bounds are (96,0,18,300).
        if (getAlongAxis(width, height) == this.dividerSize) {
            dividerBounds.setBounds(x, y, width, height);
            if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
                paddedBounds.setBounds(x - DarkSplitPaneUI.paddingBefore, y + splitPaneUI.dividerOffset, width + (DarkSplitPaneUI.paddingBefore + DarkSplitPaneUI.paddingAfter), height - splitPaneUI.dividerOffset);
            } else {
                paddedBounds.setBounds(x + splitPaneUI.dividerOffset, y - DarkSplitPaneUI.paddingBefore, width - splitPaneUI.dividerOffset, height + (DarkSplitPaneUI.paddingBefore + DarkSplitPaneUI.paddingAfter));
            }
        }
        // A call of any other size is replaced by the last padded bounds, so the component keeps
        // its padded size.
        super.setBounds(paddedBounds.x, paddedBounds.y, paddedBounds.width, paddedBounds.height);
        if (splitPaneUI.mixingEnabled) {
            Window w = SwingUtilities.getWindowAncestor(this);
            // The cutout covers the non-padded divider, in window coordinates
            if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
                cutoutBounds.setBounds(dividerBounds.x, dividerBounds.y, dividerBounds.width, dividerBounds.height);
            } else {
                cutoutBounds.setBounds(dividerBounds.x, dividerBounds.y, dividerBounds.width, dividerBounds.height);
            }

            // dividerBounds are in split pane coordinates, as the layout gives them; the cutout
            // needs window coordinates.
            cutoutBounds.setLocation(SwingUtilities.convertPoint(splitPane, cutoutBounds.x, cutoutBounds.y, w));
            splitPaneUI.logger.trace("Setting mixing cutout shape {}", cutoutBounds);
            setMixingCutoutShape(cutoutBounds);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
            // Plain divider size across the split and 1 along it; the padding is not counted.
            return new Dimension(this.dividerSize, 1);
        } else {
            return new Dimension(1, this.dividerSize);
        }
    }

    @Override
    public boolean isOpaque() {
        // Not opaque while mixing is on, so the padding shows what lies behind it.
        return !splitPaneUI.mixingEnabled;
    }

    @Override
    public void paint(Graphics g) {
        // Only the non-padded divider area is filled
        Color oldColor = g.getColor();
        g.setColor(DarkLookAndFeel.darkBackground);
        // Subtracting paddedBounds turns split pane coordinates into local ones; in the setBounds
        // example the fill starts at (4,0) and is 10 wide.
        g.fillRect(dividerBounds.x - paddedBounds.x, dividerBounds.y - paddedBounds.y, dividerBounds.width, dividerBounds.height);
        g.setColor(oldColor);
    }

    @Override
    protected void dragDividerTo(int location) {
        // location is the padded component's position; adding paddingBefore gives the unpadded
        // position, the same correction getDividerLocation makes.
        super.dragDividerTo(location + DarkSplitPaneUI.paddingBefore);
    }

    @Override
    protected void finishDraggingTo(int location) {
        super.finishDraggingTo(location + DarkSplitPaneUI.paddingBefore);
    }

    private int getAlongAxis(int width, int height) {
        // Width for side-by-side panes, height for stacked ones: the divider's thickness between
        // the panes.
        if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
            return width;
        } else {
            return height;
        }
    }
}
