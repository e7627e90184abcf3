/*
 * Renders each media item in a fixed-size list grid as a vertical stack of a preview panel above a
 * one-line name label. One instance is reused for every cell: getListCellRendererComponent takes
 * the list's fixed cell size minus the grid insets, clips the item name to that width, styles the
 * label for selection, updates the preview and returns itself. Because cellWidth and cellHeight
 * are stored per call, name clipping and getPreferredSize depend on that method having run first.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import sun.swing.DefaultLookup;

public class ItemCellRenderer extends JPanel implements ListCellRenderer
{
    /**
     * Used to clip item names; the max ascent and descent are read once here because the metrics
     * never change.
     */
    private final FontMetrics metrics;
    private final int maxAscent;
    private final int maxDescent;

    /**
     * Inner size of the cell from the latest render call, zero before the first call.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Extra vertical gap from the caller, subtracted from the preview height on top of
     * GridStyle.rowGap.
     */
    private int rowGap;

    private JLabel label;
    private PreviewPanel contentPanel;

    ItemCellRenderer(Font font, FontMetrics metrics, Dimension dim, int rowGap)
    {
        this.metrics = metrics;
        // One column, so the preview and the label stack vertically with GridStyle.rowGap between
        // them.
        setLayout(new MigLayout("insets 0, gap 0, wrap 1, gapy " + GridStyle.rowGap));
        setBorder(BorderFactory.createEmptyBorder(GridStyle.cellInsets.top, GridStyle.cellInsets.left, GridStyle.cellInsets.bottom, GridStyle.cellInsets.right));
        setOpaque(false);

        this.rowGap = rowGap;
        this.maxAscent = metrics.getMaxAscent();
        this.maxDescent = metrics.getMaxDescent();
        this.contentPanel = new PreviewPanel(dim);
        add(contentPanel);

        label = new JLabel();
        setAlignmentY(TOP_ALIGNMENT);
        label.setFont(font);
        // Reuses the insets of the table's no-focus cell border as empty space, so the label text
        // gets table-like padding but no border is drawn.
        label.setBorder(
            new EmptyBorder(
                DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder").getBorderInsets(this)));
        label.setOpaque(false);

        add(label, "growx");
    }

    private TextPaintInfo createPaintInfo(final MediaItem item)
    {
        // Example: fixed cell width 120 with cell insets 4 and 4 gives cellWidth 112, and text
        // insets 2 and 2 leave 108 pixels for the clipped name.
        final int maxWidth = cellWidth - GridStyle.textInsets.left - GridStyle.textInsets.right;
        final String text = de.lanteno.swing.StringClipper.clip(item.getName(), metrics, maxWidth);
        return new TextPaintInfo(text, maxAscent, maxDescent);
    }

    @Override
    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean focused)
    {
        cellWidth = list.getFixedCellWidth() - GridStyle.cellInsets.left - GridStyle.cellInsets.right;
        cellHeight = list.getFixedCellHeight() - GridStyle.cellInsets.top - GridStyle.cellInsets.bottom;

        // The preview gets the inner height minus both row gaps and the text insets.
        int textImageHeight = cellHeight - GridStyle.rowGap - rowGap - GridStyle.textInsets.top - GridStyle.textInsets.bottom;
        TextPaintInfo paintInfo = createPaintInfo((MediaItem)value);

        label.setText(paintInfo.text);

        // Only a selected cell paints the label background, so the selection color set by
        // configureLabel shows; otherwise the label stays transparent.
        if (isSelected)
            label.setOpaque(true);
        else
            label.setOpaque(false);

        de.lanteno.swing.renderer.GridCellRenderer.configureLabel(list, label, label.getUI(), index, isSelected);

        // A selected preview uses the label's selection background so the two parts look like one
        // highlighted cell.
        contentPanel.update(
            cellWidth,
            textImageHeight,
            (MediaItem)value,
            isSelected,
            isSelected ? label.getBackground() : GridStyle.background);
        return this;
    }

    JLabel getLabel()
    {
        return label;
    }

    /**
     * Reports the inner size of the last rendered cell, without the cell insets.
     */
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(cellWidth, cellHeight);
    }
}
