package de.lanteno.swing.plaf.dark;

import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * A list cell renderer component with an image part: DarkXListUI treats presses and hovering over
 * that image apart from the rest of the cell.
 */
public interface DarkListItem {

    /**
     * The bounds of the item's image within the given cell bounds.
     */
    Rectangle getImageBounds(Rectangle cellBounds);

    Icon getIcon();
}
