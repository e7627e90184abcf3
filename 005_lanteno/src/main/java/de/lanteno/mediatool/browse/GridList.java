/*
 * A JList laid out as a wrapping grid of fixed-size cells, each drawn by a ListItemRenderer built
 * for the current thumbnail size. Cell width and height are derived from the thumbnail size plus
 * insets, a gap, the default font's label height and padding. They are recomputed, along with a
 * new renderer, whenever setCellSize changes the thumbnail size. Mouse positions are mapped to
 * model indexes, and tooltips come from the renderer component of the cell under the mouse.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.CellSpacing;
import de.lanteno.swing.SortableList;
import de.lanteno.swing.Theme;
import de.lanteno.swing.scaling.UiScale;
import de.lanteno.process.Platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

public class GridList<E> extends SortableList<E> 
{
    /**
     * Top and left come straight from CellSpacing and bottom and right take the remainder, so top
     * plus bottom equals CellSpacing.VERTICAL and left plus right equals CellSpacing.HORIZONTAL.
     */
    public static final Insets   CELL_PADDING          = new Insets(CellSpacing.TOP, CellSpacing.LEFT,
            CellSpacing.VERTICAL - CellSpacing.TOP, CellSpacing.HORIZONTAL - CellSpacing.LEFT);
    public static final Insets   CELL_INSETS           = UiScale.insets(3, 3, 3, 3);
    /**
     * Offset of the overlay pills from the inset thumbnail corner, read by ItemThumbnail when it
     * places the rating and tag pills.
     */
    static final Point  THUMBNAIL_OFFSET = UiScale.point(6, 8);

    private static final boolean ENABLED          = true;
    
    static final int GAP_SIZE = UiScale.scale(3);
    
    static final Insets LABEL_INSETS       = UiScale.insets(2, 3, 2, 3);
    
    /**
     * Shared with ItemThumbnail.paintBorder, which insets the border by half of this stroke's
     * width.
     */
    static final BasicStroke SELECTED_STROKE = new BasicStroke(UiScale.scale(3));
    static final Color       SELECTION_COLOR = Theme.SELECTION;
    
    static final BasicStroke NORMAL_STROKE  = new BasicStroke(UiScale.scale(3));
    
    private final Font labelFont;
    private final FontMetrics metrics;
    private final int          labelHeight;
    private Dimension          cellSize     = UiScale.dimension(160, 160);
    
    /**
     * Constructor
     * 
     * @param model
     *              the list model
     */
    GridList(ListModel<E> model)
    {
        super(model);

        putClientProperty("de.lanteno.mediatool.browser.JGrid", true);
        setOpaque(true);
        setBackground(Theme.DARK_36);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a visible row count of -1 lets JList put as many cells in each row
        // as fit the available width.
        setVisibleRowCount(-1);

        labelFont = UIManager.getFont("defaultFont");
        metrics = getFontMetrics(labelFont);
        // One line of the default font including leading; it is fixed at construction and feeds
        // every cell height computed later.
        labelHeight = metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();

        // Must run after labelFont, metrics and labelHeight are set, since the renderer is built
        // from them.
        updateCellLayout();

        setAutoCreateRowSorter(true);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // On macOS one scroll unit is a fixed UiScale.scale(4) pixels; other platforms keep the
        // JList default.
        return Platform.isMac() ? UiScale.scale(4) : super.getScrollableUnitIncrement(visibleRect, orientation, direction) ;
    }

    private void updateCellLayout()
    {
        // These view dimensions are based on thumbnail, fixed gap and label dimensions and 
        // additional insets.
        Dimension viewDimensions = new Dimension(cellSize.width 
                                        + CELL_INSETS.left
                                        + CELL_INSETS.right, 
                                            cellSize.height 
                                                + CELL_INSETS.top 
                                                + CELL_INSETS.bottom 
                                                + GAP_SIZE 
                                                + labelHeight 
                                                + LABEL_INSETS.top
                                                + LABEL_INSETS.bottom);
        
        // Set the view dimensions plus additional cell padding
        setFixedCellWidth(viewDimensions.width + CELL_PADDING.left + CELL_PADDING.right);
        // For example, if UiScale leaves values unchanged and the size is the default 160x160, the
        // width is 160 + 3 + 3 plus CellSpacing.HORIZONTAL and the height is 160 + 3 + 3 + 3 +
        // labelHeight + 2 + 2 plus CellSpacing.VERTICAL.
        setFixedCellHeight(viewDimensions.height + CELL_PADDING.top + CELL_PADDING.bottom);
        
        // A new renderer is created each time, because it receives cellSize and the label metrics
        // when it is constructed.
        setCellRenderer(new ListItemRenderer(labelFont, metrics, cellSize, labelHeight));
    }

    
    void setCellSize(int width, int height)
    {
        cellSize = new Dimension(width, height);
        updateCellLayout();
        
        // invalidate and validate lay the list out again with the new fixed cell size.
        invalidate();
        validate();
    }

    // Delegates the tooltip to the renderer component of the cell under the mouse.
    @Override
    public String getToolTipText(MouseEvent event)
    {
        if (event != null)
        {
            Point p = event.getPoint();
            // locationToIndex returns the nearest cell even when the point lies in empty space, so
            // the bounds check below decides whether a cell is really under the mouse.
            int index = locationToIndex(p);
            ListCellRenderer<? super E> r = getCellRenderer();
            Rectangle cellBounds = getCellBounds(index, index);
            if (index != -1 && r != null && cellBounds != null && cellBounds.contains(p.x, p.y))
            {
                ListSelectionModel lsm = getSelectionModel();
                // The element is fetched by model index, while the selected and lead-selection
                // flags use the view index.
                int rendererIndex = convertIndexToModel(index);
                
                Component component = r.getListCellRendererComponent(this, getModel().getElementAt(rendererIndex), index, lsm
                        .isSelectedIndex(index), (hasFocus()
                        && (lsm.getLeadSelectionIndex() == index)));
                
                if (component instanceof JComponent)
                {
                    Point p2 = p;
                    // The point is moved into the cell's own coordinates, as if the renderer
                    // component sat at the cell origin, and a copy of the event is built for that
                    // component.
                    p2.translate(-cellBounds.x, -cellBounds.y);
                    
                    MouseEvent me = new MouseEvent(component, event.getID(), event.getWhen(), event.getModifiersEx(), p2.x, p2.y, event
                            .getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), MouseEvent.NOBUTTON);
                    
                    return ((JComponent) component).getToolTipText(me);
                }
            }
        }

        // Null means no tooltip: no cell under the mouse, no renderer, or a renderer component
        // that is not a JComponent.
        return null;
    }
    
    public Dimension getCellSize()
    {
        // Returns a copy, so callers cannot resize cells except through setCellSize.
        return new Dimension(cellSize);
    }
    
    public int indexAtPoint(Point p)
    {
        int result = -1;
        // Gives the model index of the cell nearest to p, or -1 when there is no cell to pick;
        // unlike getToolTipText it does not check that p lies inside that cell.
        int idx = locationToIndex(p);
        if (idx != -1)
        {
            result = convertIndexToModel(idx);
        }
        
        return result;
    }
}
