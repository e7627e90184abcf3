/*
 * Draws a table cell as a row of small icons showing whether a media item has markers, tags or
 * notes. One JPanel and three prebuilt labels are reused for every cell. Each call clears the
 * panel, copies the base renderer's background and adds only the labels that apply. Values that
 * are not MediaItems fall back to the plain base rendering.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.IconType;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.table.BaseCellRenderer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.swing.ThemeConstants;

class MarkerCellRenderer extends BaseCellRenderer {

    /**
     * All three icons are loaded with this size and tinted with the theme's light gray, once for
     * each renderer instance.
     */
    private static final Dimension ICON_SIZE = new Dimension(0, 13);

    private JLabel tagLabel = new JLabel(new ImageIcon(
            SwingResources.getImage(
                    IconType.TAG.getPath(),
                    ICON_SIZE,
                    ThemeConstants.LIGHT_GRAY)));

    private JLabel markerLabel = new JLabel(new ImageIcon(
            SwingResources.getImage(
                    IconType.MARKER.getPath(),
                    ICON_SIZE,
                    ThemeConstants.LIGHT_GRAY)));

    private JLabel penLabel = new JLabel(new ImageIcon(
            SwingResources.getImage(
                    IconType.PEN.getPath(),
                    ICON_SIZE,
                    ThemeConstants.LIGHT_GRAY)));

    private JPanel panel = new JPanel(new MigLayout("al center center"));

    private static final Logger LOG = LoggerFactory.getLogger(MarkerCellRenderer.class);

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row, int column) {
        if (!(value instanceof MediaItem)) {
            if (LOG.isDebugEnabled()) {
                // A new Exception is passed to the log so its stack trace shows which caller
                // supplied the unsupported value.
                LOG.debug("Unsupported value " + value, new Exception());
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        // The base component is rendered first only to take its background, so the selection color
        // carries over to the panel.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        panel.setBackground(c.getBackground());
        // The panel must be cleared because it is shared by every cell; otherwise icons from the
        // previous cell would stay.
        panel.removeAll();
        final MediaItem m = (MediaItem) value;
        if (m.hasMarkers()) {
            panel.add(markerLabel);
        }
        if (m.hasTags()) {
            panel.add(tagLabel);
        }
        if (m.hasNotes()) {
            panel.add(penLabel);
        }
        return panel;
    }

}
