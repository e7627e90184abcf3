package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.SelectionToggleListener;
import javax.swing.JCheckBox;

/**
 * Holds one item's checkbox. New cells start checked, and every toggle is reported to a
 * SelectionToggleListener for this owner and item.
 */
public class ThumbnailCell
{
    @SuppressWarnings("unused")
    private int cellX;
    @SuppressWarnings("unused")
    private int cellY;
    @SuppressWarnings("unused")
    private int cellWidth;
    @SuppressWarnings("unused")
    private int cellHeight;

    @SuppressWarnings("unused")
    private int imageX;
    @SuppressWarnings("unused")
    private int imageY;

    public JCheckBox checkBox;

    private TextPaintInfo textInfo;

    public final ThumbnailList owner;

    private ThumbnailCell(ThumbnailList owner, ViewItem item)
    {
        this.owner = owner;

        checkBox = new JCheckBox();
        checkBox.setSelected(true);
        // A component without a size paints nothing, so the checkbox gets its preferred size up
        // front.
        checkBox.setSize(checkBox.getPreferredSize());
        checkBox.addItemListener(new SelectionToggleListener(this, owner, item));
    }
}
