/*
 * Builds a resolution column, sorted by MediaItem.RESOLUTION and not hidden in configure. Its
 * identifier comes from MediaItem.RESOLUTION's id.
 */
package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class ResolutionColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    ResolutionColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(65));
        column.setComparator(MediaItem.RESOLUTION);
        column.setCellRenderer(renderer);
        column.setIdentifier(MediaItem.RESOLUTION.getId());
    }

    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        // Returns the resolution object unchanged, so the TimeCodeRenderer decides how it is
        // shown.
        return mediaItem.getResolution();
    }

}
