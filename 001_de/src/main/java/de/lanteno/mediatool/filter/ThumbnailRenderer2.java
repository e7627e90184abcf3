package de.lanteno.mediatool.filter;

import de.lanteno.swing.table.FocusTableCellRenderer;
import de.lanteno.ui.ScalableImageIcon;

import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class ThumbnailRenderer2 extends FocusTableCellRenderer {
    private final ScalableImageIcon thumbnailIcon = new ScalableImageIcon(true);

    ThumbnailRenderer2() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        // The same border is used focused or not, so the thumbnail keeps its padding when the
        // focus changes.
        Border insets = BorderFactory.createEmptyBorder(ColumnRegistry.VERTICAL_GAP, ColumnRegistry.HORIZONTAL_GAP, ColumnRegistry.VERTICAL_GAP, ColumnRegistry.HORIZONTAL_GAP);
        setFocusBorder(insets);
        setNoFocusBorder(insets);
    }

    @Override
    public void setValue(Object value) {

        // value is a ViewItem or null, and the cached image is preferred.
        Image thumbnail = (value == null) ? null : ((ViewItem)value).getCachedImage();
        if(value != null && thumbnail == null) {
            // no cached image yet, fall back to a freshly created thumbnail
            thumbnail = ((ViewItem)value).getThumbnail(ColumnRegistry.CELL_SIZE.width, ColumnRegistry.CELL_SIZE.height);
            // The icon is marked incomplete only when the fallback thumbnail is used. A cached
            // image, or a null value, marks it complete.
            thumbnailIcon.setComplete(false);
        }
        else {
            thumbnailIcon.setComplete(true);
        }

        // A null value, or no thumbnail at all, clears the icon.
        if(thumbnail == null) {
            setIcon(null);
        }
        else {
            thumbnailIcon.setImage(thumbnail);
            setIcon(thumbnailIcon);
        }
    }
}
