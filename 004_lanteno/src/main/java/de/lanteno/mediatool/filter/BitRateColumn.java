/*
 * Builds a bit rate column that sorts with MediaItem.BIT_RATE and draws its cells with a
 * TimeCodeRenderer. configure does not hide this column.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.cache.UnitFormatter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class BitRateColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    BitRateColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(50));
        column.setComparator(MediaItem.BIT_RATE);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier);
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // A null bit rate shows as "--"; otherwise UnitFormatter combines the rate and the item's
        // bit rate mode into one display string.
        return mediaItem.getBitRate() != null
                ? UnitFormatter.formatBitRate(mediaItem.getBitRate(), mediaItem.getBitRateMode())
                : "--";
    }

}
