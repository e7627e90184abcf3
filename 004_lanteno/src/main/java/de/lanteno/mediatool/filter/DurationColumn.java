/*
 * Builds a duration column, hidden by default, that sorts with MediaItem.DURATION and draws its
 * cells with a TimeCodeRenderer. getValue turns the item's duration into display text.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.cache.UnitFormatter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class DurationColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    DurationColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(65));
        column.setComparator(MediaItem.DURATION);
        column.setVisible(false);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // There are three cases: null shows "--", -1 shows the localized "Unknown" resource, and
        // any other value is formatted by UnitFormatter.formatDuration.
        final Long duration = mediaItem.getDuration();
        if (duration == null) {
            return "--";
        } else if (duration == -1L) {
            // -1 marks a duration that could not be determined
            return Resources.getString("Unknown");
        } else {
            return UnitFormatter.formatDuration(duration);
        }
    }

}
