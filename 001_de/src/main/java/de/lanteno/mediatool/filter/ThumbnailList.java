/*
 * Shows items as a wrapping grid of fixed-size thumbnail cells. updateCellLayout turns the
 * thumbnail size, padding, label font height and margins into the list's fixed cell size and
 * installs a fresh renderer, both at construction and after each setCellSize. The static geometry
 * values are also read by the renderer, the thumbnail panel and the edit field, so every part
 * measures a cell the same way. Tooltips appear only over the label strip below the thumbnail.
 */
package de.lanteno.mediatool.filter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.swing.EditableList;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;

public class ThumbnailList extends EditableList
{
    /**
     * cellSize is the thumbnail area, not the whole cell; imageSize follows it and is read when
     * placing tooltips.
     */
    private Dimension cellSize = DpiScaler.scaleDimension(160, 160);
    private Dimension imageSize = DpiScaler.scaleDimension(160, 160);

    static Font labelFont = UIManager.getFont("defaultFont");

    private static Font boldFont = UIManager.getFont("defaultFont").deriveFont(Font.BOLD);

    private static Color accentColor = new Color(190, 37, 36);

    private static final Color textColor = UIManager.getColor("text") != null ? UIManager.getColor("text")
            : Color.BLACK;
    private static final Color selectedTextColor = UIManager.getColor("nimbusSelectedText") != null ? UIManager
            .getColor("nimbusSelectedText") : Color.WHITE;
    /**
     * Rebuilding the color from getRGB keeps only red, green and blue, giving a plain opaque
     * Color.
     */
    private static final Color selectionBackground = UIManager.getColor("nimbusSelectionBackground") != null ? new Color(
            UIManager.getColor("nimbusSelectionBackground").getRGB()) : new Color(61, 128, 223);

    /**
     * Bottom is derived so that top plus bottom equals SECTION_GAP, and right so that left plus
     * right equals ROW_GAP.
     */
    public static final Insets cellMargin = new Insets(LayoutConstants.MEDIUM_GAP, LayoutConstants.ICON_GAP,
            LayoutConstants.SECTION_GAP - LayoutConstants.MEDIUM_GAP, LayoutConstants.ROW_GAP
                    - LayoutConstants.ICON_GAP);
    public static final Insets cellPadding = DpiScaler.scaleInsets(3, 3, 3, 3);

    public static final Point iconOffset = DpiScaler.scalePoint(6, 8);

    public static final boolean showChecks = true;

    static final int labelGap = DpiScaler.scale(3);

    static final Insets textInsets = DpiScaler.scaleInsets(2, 3, 2, 3);

    static final BasicStroke selectedStroke = new BasicStroke(DpiScaler.scale(3));
    static final Color borderColor = new Color(63, 63, 63);
    static final BasicStroke borderStroke = new BasicStroke(DpiScaler.scale(3));

    /**
     * This one map is handed to every renderer created by updateCellLayout, so setItemSelected
     * still finds cells after the renderer is replaced.
     */
    private Map<ViewItem, ThumbnailCell> cellsByItem = new HashMap<>();

    /**
     * fireSelectionChanged iterates a snapshot of this list, so a listener may be added or removed
     * while an event is being delivered.
     */
    private CopyOnWriteArrayList<ListSelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

    public Set<ViewItem> markedItems = new LinkedHashSet<>();

    private static Logger log = LoggerFactory.getLogger(ThumbnailList.class.getName());

    public boolean ignoreChanges;

    public ThumbnailList(ListModel model)
    {
        super(model);

        putClientProperty("de.lanteno.mediatool.browser.JGrid", true);
        setOpaque(false);

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With horizontal wrapping, a visible row count of -1 fits as many cells per row as the
        // width allows.
        setVisibleRowCount(-1);

        // Sets the fixed cell width and height, so the list lays out cells without asking the
        // renderer for each size.
        updateCellLayout();

        setAutoCreateRowSorter(true);
    }

    public void setItemSelected(ViewItem item, boolean selected)
    {
        ThumbnailCell cell = cellsByItem.get(item);
        // An item without a cell in the map is only logged, and no checkbox changes.
        if (cell != null)
        {
            cell.checkBox.setSelected(selected);
        }
        else
        {
            log.warn("trying to set selected status for unknown item: " + item + ", selecetd=" + selected);
        }
    }

    public int indexOfItem(ViewItem item)
    {
        ListModel model = getModel();
        // Linear scan in model order: the first equal element wins, -1 means absent, and item must
        // not be null.
        for (int i = 0; i < model.getSize(); i++)
        {
            if (item.equals(model.getElementAt(i)))
                return i;
        }
        return -1;
    }

    public final void fireSelectionChanged(int firstIndex, int lastIndex, boolean isAdjusting)
    {
        ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);

        for (ListSelectionListener listener : selectionListeners)
        {
            listener.valueChanged(event);
        }
    }

    // computes the fixed cell size from the thumbnail size and label height and installs a new renderer
    private void updateCellLayout()
    {
        FontMetrics fontMetrics = getFontMetrics(labelFont);
        // One text line is maximum ascent plus maximum descent plus leading, for example 12 + 4 +
        // 1 = 17.
        int textHeightMinimum = 1 * (fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + fontMetrics.getLeading());

        // Example: a 160 by 160 cell size with paddings of 3, a label gap of 3, a 17-pixel text
        // line and text insets of 2 gives 166 by 190, and the margins are added below.
        Dimension previewSize = new Dimension(cellSize.width + cellPadding.left + cellPadding.right, cellSize.height
                + cellPadding.top + cellPadding.bottom + labelGap + textHeightMinimum + textInsets.top
                + textInsets.bottom);
        setFixedCellWidth(previewSize.width + cellMargin.left + cellMargin.right);
        setFixedCellHeight(previewSize.height + cellMargin.top + cellMargin.bottom);
        // The text line height doubles as the renderer's row gap, which the renderer subtracts
        // from the thumbnail space.
        setCellRenderer(new ThumbnailCellRenderer(cellSize, textHeightMinimum, cellsByItem));
    }

    public void setCellSize(int width, int height)
    {
        cellSize = new Dimension(width, height);
        imageSize = new Dimension(width, height);

        updateCellLayout();

        // Invalidate and validate re-run layout with the new fixed cell size.
        invalidate();
        validate();
    }

    public Dimension getCellSize()
    {
        return new Dimension(cellSize);
    }

    public int modelIndexAt(Point point)
    {
        int viewIndex = locationToIndex(point);
        // Returns -1 when no cell is at the point; otherwise the view index is mapped to the model
        // index.
        return viewIndex != -1 ? convertIndexToModel(viewIndex) : -1;
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        int viewIndex = locationToIndex(event.getPoint());
        if (viewIndex == -1)
            return null;

        // Example: a top margin of 8, paddings of 3 and a 160-pixel thumbnail put the label strip
        // more than 174 pixels into the cell.
        Rectangle cellBounds = getCellBounds(viewIndex, viewIndex);
        // only the label area below the thumbnail shows a tooltip
        if (event.getY() - cellBounds.y > cellMargin.top + cellPadding.top + cellSize.height + cellPadding.bottom)
        {
            // locationToIndex returns the nearest cell even for points outside every cell, so the
            // point is checked against the cell bounds.
            if (cellBounds.contains(event.getPoint()))
            {
                int modelIndex = convertIndexToModel(viewIndex);
                return TooltipFormatter.format((ViewItem) getModel().getElementAt(modelIndex)).toString();
            }
        }
        return null;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
        int viewIndex = locationToIndex(event.getPoint());
        if (viewIndex == -1)
            return null;

        Rectangle cellBounds = getCellBounds(viewIndex, viewIndex);
        if (event.getY() - cellBounds.y > cellMargin.top + cellPadding.top + cellSize.height + cellPadding.bottom)
        {
            if (cellBounds.contains(event.getPoint()))
            {
                // The tooltip is placed at the label text's top-left corner inside the cell.
                Point cellPosition = indexToLocation(viewIndex);

                int cellWidth = getFixedCellWidth();
                int cellHeight = getFixedCellHeight();
                int contentWidth = cellWidth - cellMargin.left - cellMargin.right;
                int contentHeight = cellHeight - cellMargin.top - cellMargin.bottom;
                // Each offset is half of the total margin on that axis.
                int cellBorderX = cellPosition.x + (cellWidth - contentWidth) / 2;
                int cellBorderY = cellPosition.y + (cellHeight - contentHeight) / 2;

                int textX = cellBorderX + textInsets.left;
                // The text starts below the padded image area and label gap, moved down by the
                // text's top inset.
                int textY = cellBorderY + cellPadding.top + imageSize.height + cellPadding.bottom + labelGap
                        + textInsets.top;
                return new Point(textX, textY);
            }
        }
        return null;
    }

}
