/*
 * Grid of items built on a horizontally wrapping list with fixed cell sizes. Each cell is computed
 * from the image size, the default font's line height and several inset sets. Changing the image
 * size recomputes the cells and installs a new ItemCellRenderer. Tooltips appear only when the
 * pointer is over the label area below an item's image, and are placed over that label.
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

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import de.lanteno.swing.HostedComponentList;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;

public class ItemGrid<E> extends HostedComponentList<E> {

    /**
     * Right and bottom insets are the cell spacing minus the left and top insets, so left plus
     * right equals LayoutConstants.CELL_HORIZONTAL_SPACE and top plus bottom equals
     * CELL_VERTICAL_SPACE.
     */
    public static final Insets CELL_INSETS = new Insets(LayoutConstants.CELL_TOP, LayoutConstants.CELL_LEFT, LayoutConstants.CELL_VERTICAL_SPACE - LayoutConstants.CELL_TOP, LayoutConstants.CELL_HORIZONTAL_SPACE - LayoutConstants.CELL_LEFT);

    public static final Insets IMAGE_INSETS = DpiScaler.scaledInsets(3, 3, 3, 3);

    static final Point RATING_OFFSET = DpiScaler.scalePoint(6, 8);

    private static final boolean ENABLED = true;

    static final int TEXT_GAP = DpiScaler.scale(3);

    static final Insets LABEL_INSETS = DpiScaler.scaledInsets(2, 3, 2, 3);

    /**
     * Stroke used by ItemCellOverlay for a selected cell's border, with NORMAL_STROKE used for all
     * other cells.
     */
    static final BasicStroke SELECTED_STROKE = new BasicStroke(DpiScaler.scale(3));
    static final Color BORDER_COLOR = new Color(63, 63, 63);
    static final BasicStroke NORMAL_STROKE = new BasicStroke(DpiScaler.scale(3));

    private final FontMetrics fontMetrics;

    private final int lineHeight;
    private final Font font;

    /**
     * Both sizes start at a scaled 160 by 160; setImageSize always sets them to equal values, so
     * the tooltip and hit-test calculations agree.
     */
    private Dimension imageSize = DpiScaler.scaledDimension(160, 160);
    private Dimension preferredImageSize = DpiScaler.scaledDimension(160, 160);

    ItemGrid(ListModel<E> model) {
        super(model);

        putClientProperty("de.lanteno.mediatool.browser.JGrid", ENABLED);
        setOpaque(false);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(-1);

        // get font and font metrics for text rendering
        font = UIManager.getFont("defaultFont");
        fontMetrics = getFontMetrics(font);
        // Line height includes maximum ascent, maximum descent and leading, so one label line fits
        // any glyph of the font.
        lineHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + fontMetrics.getLeading();

        // Runs after the font fields are set, because the cell size and the new renderer both
        // depend on them.
        updateCellSize();

        setAutoCreateRowSorter(true);
    }

    private void updateCellSize() {
        // Content size is the image plus its insets; the height also adds the text gap, one line
        // and the label insets. At scale 1 with 160 by 160 images, the width is 160 + 3 + 3 = 166
        // before CELL_INSETS are added.
        Dimension size = new Dimension(imageSize.width + IMAGE_INSETS.left + IMAGE_INSETS.right,
                                       imageSize.height + IMAGE_INSETS.top + IMAGE_INSETS.bottom + TEXT_GAP + lineHeight + LABEL_INSETS.top + LABEL_INSETS.bottom);

        setFixedCellWidth(size.width + CELL_INSETS.left + CELL_INSETS.right);
        setFixedCellHeight(size.height + CELL_INSETS.top + CELL_INSETS.bottom);
        setCellRenderer(new ItemCellRenderer(font, fontMetrics, imageSize, lineHeight));
    }

    /**
     * Recomputes the fixed cell size, replaces the renderer and revalidates, so existing cells
     * pick up the new size immediately.
     */
    void setImageSize(int width, int height) {
        this.imageSize = new Dimension(width, height);
        this.preferredImageSize = preferredImageSize = new Dimension(width, height);

        updateCellSize();

        invalidate();
        validate();
    }

    public Dimension getImageSize() {
        // A copy is returned, so callers cannot change the grid's image size through it.
        return new Dimension(imageSize);
    }

    public int indexAt(Point p) {
        // Converts the view index under the point to a model index, passing -1 through when no
        // cell is there.
        int index = locationToIndex(p);
        return (index != -1) ? convertIndexToModel(index) : -1;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Null is returned unless the pointer is on a label, so image areas show no tooltip.
        int row = rowIndexAt(event.getPoint(), event.getY());
        if (row == -1) {
            return null;
        }

        // Assumes the model holds ViewItem elements; the view row is mapped to its model index
        // first.
        ViewItem viewItem = (ViewItem) getModel().getElementAt(convertIndexToModel(row));
        return ItemTooltips.createTooltip(viewItem).toString();
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        int row = rowIndexAt(event.getPoint(), event.getY());
        if (row == -1) {
            return null;
        }

        /*
         * place the tool tip over the item's label
         */
        Point location = indexToLocation(row);
        int cellWidth = getFixedCellWidth();
        int cellHeight = getFixedCellHeight();
        int componentWidth = cellWidth - CELL_INSETS.left - CELL_INSETS.right;
        int componentHeight = cellHeight - CELL_INSETS.top - CELL_INSETS.bottom;
        // Centres the content in the cell using the average of the left and right insets. For
        // example, left 4 and right 8 give a left offset of 6.
        int componentLeft = (cellWidth - componentWidth) / 2;
        int componentTop = (cellHeight - componentHeight) / 2;
        int labelLeft = componentLeft + LABEL_INSETS.left;
        // The label top sits below the image area, the text gap and the label's top inset.
        int labelTop = componentTop + IMAGE_INSETS.top + preferredImageSize.height + IMAGE_INSETS.bottom + TEXT_GAP + LABEL_INSETS.top;
        return new Point(location.x + labelLeft, location.y + labelTop);
    }

    private int rowIndexAt(Point p, int y) {
        /* Find the location/index in our list that y is at */
        int row = locationToIndex(p);
        if (row == -1) {
            return -1;
        }

        Rectangle cellBounds = getCellBounds(row, row);
        /* Report a hit only below the image, i.e. on the label */
        if (y - cellBounds.y > CELL_INSETS.top + IMAGE_INSETS.top + imageSize.height + IMAGE_INSETS.bottom && cellBounds.contains(p)) {
            return row;
        }

        return -1;
    }
}
