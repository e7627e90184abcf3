/*
 * Renders every list cell with one reused panel: a thumbnail on top and a one-line file-name label
 * below, inside the shared cell margins. For each cell it derives the content size from the list's
 * fixed cell size, shortens the name to fit and colors the label for the selection state. It then
 * hands all of this to the thumbnail panel, which paints later.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import sun.swing.DefaultLookup;

import de.lanteno.swing.TextEllipsis;
import de.lanteno.swing.renderer.ListItemRenderer;

@SuppressWarnings("all")
public class ThumbnailCellRenderer extends JPanel implements ListCellRenderer
{
    private int cellWidth;
    private int cellHeight;
    private int rowGap;

    private JLabel label;
    private ThumbnailPanel thumbnail;

    /**
     * rowGap is the text line height computed by the list, and it is subtracted from the space
     * left for the thumbnail.
     */
    public ThumbnailCellRenderer(Dimension size, int rowGap, Map<ViewItem, ThumbnailCell> cellsByItem)
    {
        setLayout(new MigLayout("insets 0, gap 0, wrap 1, gapy " + ThumbnailList.labelGap));
        setBorder(BorderFactory.createEmptyBorder(ThumbnailList.cellMargin.top, ThumbnailList.cellMargin.left,
                ThumbnailList.cellMargin.bottom, ThumbnailList.cellMargin.right));

        setOpaque(false);

        this.rowGap = rowGap;

        thumbnail = new ThumbnailPanel(size);
        add(thumbnail);

        label = new JLabel();

        setAlignmentY(LEFT_ALIGNMENT);
        label.setFont(ThumbnailList.labelFont);

        // The label takes the table's no-focus border insets without the border, the same insets
        // the edit field uses, so edited text sits where the label text was.
        Border standardBorder = DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder");
        Insets insets = standardBorder.getBorderInsets(this);
        label.setBorder(new EmptyBorder(insets));
        label.setOpaque(false);
        add(label, "growx");
    }

    private TextPaintInfo createTextInfo(ViewItem item)
    {
        FontMetrics fontMetrics = getFontMetrics(ThumbnailList.labelFont);
        int maxAscent = fontMetrics.getMaxAscent();
        int maxDescent = fontMetrics.getMaxDescent();
        // The name is shortened against the content width minus the text insets, so cellWidth must
        // already hold this cell's value.
        int textWidth = cellWidth - ThumbnailList.textInsets.left - ThumbnailList.textInsets.right;
        String ellipsis = TextEllipsis.ellipsize(item.getFileName(), fontMetrics, textWidth);
        return new TextPaintInfo(ellipsis, maxAscent, maxDescent, fontMetrics);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        cellWidth = list.getFixedCellWidth() - ThumbnailList.cellMargin.left - ThumbnailList.cellMargin.right;
        cellHeight = list.getFixedCellHeight() - ThumbnailList.cellMargin.top - ThumbnailList.cellMargin.bottom;
        // Example: a fixed height of 220 with top and bottom margins of 8 and 12 leaves 200, and a
        // label gap of 3, a row gap of 17 and text insets of 2 and 2 leave 176 for the thumbnail.
        int thumbnailSpace = cellHeight - ThumbnailList.labelGap - rowGap - ThumbnailList.textInsets.top
                - ThumbnailList.textInsets.bottom;

        TextPaintInfo textInfo = createTextInfo((ViewItem) value);

        label.setText(textInfo.text);

        // The label is opaque only when selected, so its selection background shows just then.
        if (isSelected)
            label.setOpaque(true);
        else
            label.setOpaque(false);

        ListItemRenderer.applyColors(list, label, label.getUI(), index, isSelected);

        // The border color is read after applyColors, so a selected cell's border matches the
        // label's selection background.
        thumbnail.setContent(cellWidth, thumbnailSpace, (ViewItem) value, textInfo, index, isSelected, cellHasFocus,
                isSelected ? label.getBackground() : ThumbnailList.borderColor);

        return this;
    }

    public JLabel getLabel()
    {
        return label;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(cellWidth, cellHeight);
    }
}
