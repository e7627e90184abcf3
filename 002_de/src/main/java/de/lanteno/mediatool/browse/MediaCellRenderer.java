/*
 * Table cell renderer that receives a whole ViewItem in every cell, picks the text for the column,
 * then lets the default renderer draw that text. Values that are not ViewItems fall back to
 * default rendering.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.Resources;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class MediaCellRenderer extends DefaultTableCellRenderer {
    final BrowsePanel browser;

    public MediaCellRenderer(BrowsePanel browser) {
        super();
        this.browser = browser;
        setVerticalTextPosition(SwingConstants.BOTTOM);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (!(value instanceof ViewItem)) {
            // At debug level the log carries a fresh exception so its stack trace shows who asked
            // to render the value.
            if (BrowsePanel.LOG.isDebugEnabled()) {
                BrowsePanel.LOG.debug("Unsupported value " + value, new Exception());
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        // Model columns outside 0 to 7 match no case and render as an empty string.
        String newValue = "";
        ViewItem item = (ViewItem) value;

        // The view index is converted to the model index so the right field shows after columns
        // are reordered; model column 2 moved to view position 0 still shows the size.
        switch (table.convertColumnIndexToModel(column)) {
            case 0:
                newValue = item.getName();
                break;
            case 1:
                newValue = item.getFormattedDate();
                break;
            case 2:
                newValue = item.getSizeString();
                break;
            case 3:
                newValue = item.getDurationString();
                break;
            case 4:
                newValue = item.getResolutionString();
                break;
            case 5:
                newValue = item.getAspectRatioString();
                break;
            case 6:
                Rating codecRating = item.getCodecInfo();
                // UNRATED and REJECTED show localized text; any other rating shows its symbol.
                if (codecRating == Rating.UNRATED) {
                    newValue = Resources.getString("Rating.UNRATED");
                } else if (codecRating == Rating.REJECTED) {
                    newValue = Resources.getString("Rating.REJECTED");
                } else {
                    newValue = item.getCodecInfo().getSymbol();
                }
                break;
            case 7:
                newValue = item.getFrameRate() != null ? MediaFormat.formatVideoResolution(item.getFrameRate(), item.getScanType()) : "-";
                break;
        }
        return super.getTableCellRendererComponent(table, newValue, isSelected, hasFocus, row, column);
    }
}
