package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class FrameRateColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    FrameRateColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    /**
     * Not hidden here, unlike most columns. The preferred width of 60 is scaled, and sorting uses
     * MediaItem.FRAME_RATE.
     */
    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(60));
        column.setComparator(MediaItem.FRAME_RATE);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier);
    }

    /**
     * Returns the raw frame rate and leaves formatting to the renderer.
     */
    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        return mediaItem.getFrameRate();
    }

}
