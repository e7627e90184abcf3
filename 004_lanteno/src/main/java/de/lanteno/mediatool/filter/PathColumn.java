package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class PathColumn extends ItemColumn {

    final TableCellRenderer renderer;

    PathColumn(String title, TableCellRenderer renderer) {
        super(title);
        this.renderer = renderer;
    }

    /**
     * Hidden by default. It is wider than most columns, with a preferred width of 200 before
     * scaling, so long paths fit.
     */
    @Override
    public void configure(final TableColumnExt column, final ColumnContext context) {
        column.setPreferredWidth(DpiScaler.scale(200));
        column.setComparator(MediaItem.PATH);
        column.setCellRenderer(renderer);
        column.setVisible(false);
        column.setIdentifier(identifier);
    }

    /**
     * Shows the formatted path, while sorting compares items through MediaItem.PATH.
     */
    @Override
    public Object getValue(final MediaItem mediaItem, final int width) {
        return ItemFormatter.format(mediaItem.getPath());
    }

}
