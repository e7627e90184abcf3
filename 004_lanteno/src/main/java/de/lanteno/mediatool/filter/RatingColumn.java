/*
 * Builds a rating column, sorted by MediaItem.RATING and drawn with a TimeCodeRenderer. configure
 * does not hide it.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.metadata.Rating;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class RatingColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    RatingColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(50));
        column.setComparator(MediaItem.RATING);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        final Rating rating = mediaItem.getRating();
        // UNRATED and REJECTED are checked by identity and replaced with localized resource
        // strings. Any other rating shows its own display value.
        if (rating == Rating.UNRATED) {
            return Resources.getString("Rating.UNRATED");
        }
        if (rating == Rating.REJECTED) {
            return Resources.getString("Rating.REJECTED");
        }
        return mediaItem.getRating().getDisplayValue();
    }

}
