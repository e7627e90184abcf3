/*
 * Paints a table header's sort indicator at the top-left corner of the area. It uses one of two
 * icons fetched from SwingResources at construction: an up angle for ASCENDING and a down angle
 * for every other order.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import java.awt.Component;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.Painter;
import javax.swing.SortOrder;

public class TableHeaderSortIconPainter implements Painter
{
    private Icon descendingIcon;
    private Icon ascendingIcon;
    private SortOrder sortOrder;

    public TableHeaderSortIconPainter(SortOrder sortOrder)
    {
        // Both icons are loaded here in the regular size and surface colour. sortOrder has no
        // setter, so each painter always shows the same one of them.
        this.descendingIcon = SwingResources.getIcon(IconName.ANGLE_DOWN.onHoverStart(), Size.REGULAR, Theme.SURFACE_COLOR);
        this.ascendingIcon = SwingResources.getIcon(IconName.ANGLE_UP.onHoverStart(), Size.REGULAR, Theme.SURFACE_COLOR);
        this.sortOrder = sortOrder;
    }

    @Override
    public void paint(Graphics2D g, Object o, int w, int h)
    {
        // DESCENDING, UNSORTED and null all fall through to the down icon. w and h are not used,
        // and the icon draws at its own size from (0, 0).
        if (sortOrder == SortOrder.ASCENDING)
        {
            ascendingIcon.paintIcon((Component) o, g, 0, 0);
        }
        else
        {
            descendingIcon.paintIcon((Component) o, g, 0, 0);
        }
    }
}
