/*
 * Builds one icon from a base icon and small overlay icons, each pinned to one corner of the base.
 * The result always reports the base's size, so an overlay larger than the base reaches outside
 * the reported bounds.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import de.lanteno.base.Pair;

public class OverlayIcon implements Icon
{
    private final Icon base;
    /**
     * Overlays are painted in the order they were added, so later ones draw over earlier ones.
     */
    private final List<Pair<Corner, Icon>> overlays = new ArrayList<>();

    public OverlayIcon(Icon base, Icon overlay, Corner corner)
    {
        Preconditions.checkNotNull(base, "icon is null");
        Preconditions.checkNotNull(overlay, "overlay is null");
        this.base = base;
        this.overlays.add(Pair.of(corner, overlay));
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y)
    {
        base.paintIcon(c, g, x, y);
        for (var o : overlays)
        {
            var corner = o.first;
            var icon = o.second;
            // Offsets line up the overlay's far edge with the base's far edge. For example, a
            // 16x16 base with an 8x8 overlay at BOTTOM_RIGHT, painted at x=10, y=20, puts the
            // overlay at 18, 28. TOP_LEFT, or a null corner, keeps x and y unchanged.
            var ax = x;
            var ay = y;
            if (corner == Corner.TOP_RIGHT)
            {
                ax += base.getIconWidth() - icon.getIconWidth();
            }
            if (corner == Corner.BOTTOM_LEFT)
            {
                ay += base.getIconHeight() - icon.getIconHeight();
            }
            if (corner == Corner.BOTTOM_RIGHT)
            {
                ax += base.getIconWidth() - icon.getIconWidth();
                ay += base.getIconHeight() - icon.getIconHeight();
            }
            icon.paintIcon(c, g, ax, ay);
        }
    }

    public void addOverlay(Corner corner, Icon icon)
    {
        overlays.add(Pair.of(corner, icon));
    }

    @Override
    public int getIconWidth()
    {
        return base.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        return base.getIconHeight();
    }
}
