/*
 * Builds the created-date column, sorted by MediaItem.CREATED. The base class picks a DateField
 * variant that fits the width, and formatValue renders the creation date in it.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

class CreatedDateColumn extends FormattedDateColumn {

    CreatedDateColumn(final TableCellRenderer renderer) {
        super(MediaItem.CREATED, renderer);
    }

    @Override
    protected String formatValue(MediaItem mediaItem, DateField variant) {
        return mediaItem.getCreatedDate(variant);
    }

}
