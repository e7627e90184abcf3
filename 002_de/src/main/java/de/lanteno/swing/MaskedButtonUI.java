package de.lanteno.swing;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A ButtonUI that uses the button's mask to decide which points belong to it.
 *
 */
class MaskedButtonUI extends BasicButtonUI
{
    final MaskedIconButton button;

    /**
     * Icon rectangle from the most recent paint. It maps component coordinates to mask pixels, so
     * nothing counts as a hit before the first paint.
     */
    private Rectangle lastBounds;

    MaskedButtonUI(MaskedIconButton button)
    {
        this.button = button;
    }

    /**
     * Returns whether a given point belongs to the mask.
     *
     * @param x the x coordinate of the point.
     * @param y the y coordinate of the point.
     * @return {@code true} if the point is within the last painted icon bounds and is opaque in the mask,
     * {@code false} otherwise.
     */
    private boolean isOpaqueAt(int x, int y)
    {
        return lastBounds != null &&
                lastBounds.contains(x, y) &&
                button.mask.getRaster().getSample(x - lastBounds.x, y - lastBounds.y, 3) > 0; // 3 = alpha band
    }

    @Override
    public boolean contains(JComponent c, int x, int y)
    {
        return isOpaqueAt(x, y - 1);
    }

    @Override
    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
    {
        super.paintIcon(g, c, iconRect);
        if (lastBounds == null || !lastBounds.equals(iconRect))
        {
            // Keeps a copy instead of the passed rectangle, so later changes to that object do not
            // move the hit area.
            lastBounds = new Rectangle(iconRect);
        }
    }
}
