package de.lanteno.mediatool.filter;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.scaling.ScaleHelper;

class TimecodeColumn extends ItemColumn {

    final TimeCodeRenderer renderer;

    TimecodeColumn(String title, TimeCodeRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    /**
     * Not hidden here, unlike most columns. The preferred width of 80 is scaled, and sorting uses
     * MediaItem.TIMECODE.
     */
    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(ScaleHelper.scale(80));
        column.setComparator(MediaItem.TIMECODE);
        column.setCellRenderer(renderer);
        column.setIdentifier(identifier);
    }

    /**
     * Returns the raw timecode and leaves formatting to the renderer.
     */
    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        return mediaItem.getTimecode();
    }

}
