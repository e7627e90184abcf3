/*
 * Draws a cell as a centered row of small icons showing whether the item has marker types, tags or
 * descriptive metadata. The three labels and the panel are created once per renderer and reused.
 * Each call clears the panel, copies the background the superclass chose for the selection and
 * focus state, and adds icons in the order marker, tag, pen. Values that are not ViewItems are
 * drawn by the superclass as-is, with a debug stack trace logged.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.table.FocusTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MetadataCellRenderer extends FocusTableCellRenderer {
    /**
     * Icons are scaled to this size and tinted light gray when the labels are built.
     */
    private static final Dimension ICON_SIZE = new Dimension(0, 13);
    private JLabel tagLabel;
    private JLabel markerLabel;
    private JLabel penLabel;
    private JPanel iconPanel;

    {
        tagLabel = new JLabel(new ImageIcon(SwingResources.getScaledImage(IconName.TAG.onHoverStart(), ICON_SIZE, ThemeConstants.LIGHT_GRAY)));
        markerLabel = new JLabel(new ImageIcon(SwingResources.getScaledImage(IconName.MARKER.onHoverStart(), ICON_SIZE, ThemeConstants.LIGHT_GRAY)));
        penLabel = new JLabel(new ImageIcon(SwingResources.getScaledImage(IconName.PEN.onHoverStart(), ICON_SIZE, ThemeConstants.LIGHT_GRAY)));
        iconPanel = new JPanel(new MigLayout("al center center"));
    }

    private static final Logger LOG = LoggerFactory.getLogger(MetadataCellRenderer.class);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if (!(value instanceof ViewItem)) {
            if (LOG.isDebugEnabled()) {
                // new Exception() records the calling stack in the log without throwing.
                LOG.debug("Unsupported value " + value, new Exception());
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        // For ViewItems the superclass is still called, only to get the background for the current
        // selection and focus state.
        Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        iconPanel.setBackground(renderer.getBackground());
        // The same panel serves every cell, so without removeAll icons from earlier rows would
        // pile up.
        iconPanel.removeAll();

        ViewItem item = (ViewItem) value;

        if (item.hasMarkerTypes()) {
            iconPanel.add(markerLabel);
        }

        if (item.hasTags()) {
            iconPanel.add(tagLabel);
        }

        if (item.hasDescriptiveMetadata()) {
            iconPanel.add(penLabel);
        }

        // The panel replaces the superclass component, so only icons appear; an item with none
        // shows an empty panel in the cell background.
        return iconPanel;
    }

}
