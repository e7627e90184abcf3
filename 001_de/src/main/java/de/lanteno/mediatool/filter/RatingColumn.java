/*
 * Column showing each item's rating as localized text for UNRATED and REJECTED, and as the
 * rating's symbol otherwise. It is sorted by ViewItem.ratingOrder and has a preferred width of 50
 * scaled for DPI.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.async.DpiScaler;

class RatingColumn extends TableColumnSpec {
    final ItemCellRenderer renderer;

    RatingColumn(String name, ItemCellRenderer renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public void configureColumn(TableColumnExt column, ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(50));
        column.setComparator(ViewItem.ratingOrder);
        column.setCellRenderer(renderer);
        column.setIdentifier(name);
    }

    @Override
    public Object getValue(ViewItem item, int count) {
        Rating rating = item.getRating();
        // The two special ratings are checked by identity first and shown as words; any other
        // rating falls through to getSymbol, so a null rating fails there.
        return rating == Rating.UNRATED
                ? Resources.getText("Rating.UNRATED")
                : rating == Rating.REJECTED
                ? Resources.getText("Rating.REJECTED")
                : item.getRating().getSymbol();
    }
}
