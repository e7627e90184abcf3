/*
 * Lays out children row by row in a fixed number of equal columns, in the order they were added.
 * Cell width splits the visible width among the columns after the gaps, and cell height comes from
 * the AspectRatio. Preferred and minimum size both come from that cell size times the row count.
 * So inside a viewport the width follows the visible area and the grid grows downward as children
 * are added.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.AspectRatio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellGridLayout implements LayoutManager  {
    /**
     * Layout order; removeLayoutComponent drops only the first equal entry.
     */
    private final List<Component> children = new ArrayList<>();
    /**
     * Must be positive, because computeCellSize and rowCount both divide by it.
     */
    private int columns;
    private AspectRatio cellSizer;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private int horizontalGap = 0;
    private int verticalGap = 0;

    public CellGridLayout(int columns, AspectRatio cellSizer) {
        this.columns = columns;
        this.cellSizer = cellSizer;
    }

    public int getHorizontalGap() {
        return horizontalGap;
    }

    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
    }

    public int getVerticalGap() {
        return verticalGap;
    }

    public void setVerticalGap(int verticalGap) {
        this.verticalGap = verticalGap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        logger.debug("Added {}", comp);
        children.add(comp);

    }

    @Override
    public void removeLayoutComponent(Component comp) {
        logger.debug("Removed {}", comp);
        children.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension cellSize = computeCellSize(parent);
        int rows = rowCount();
        // A gap sits before every column and after the last one, hence columns + 1 gaps. With 3
        // columns, 320-pixel cells and a gap of 10 the width is 960 + 40 = 1000.
        Dimension prefSize = new Dimension(
                cellSize.width * columns + horizontalGap * (columns + 1),
                cellSize.height * rows + verticalGap * (rows + 1)
        );
        logger.debug("Prefsize returned as {} for {} rows", prefSize, rows);
        return prefSize;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Minimum equals preferred, so the container is never laid out smaller than the full grid.
        Dimension minSize = preferredLayoutSize(parent);
        logger.debug("Minsize returned as {}", minSize);
        return minSize;
    }

    @Override
    public void layoutContainer(Container parent) {
        int col = 0;
        int c_ =  horizontalGap;
        int r_ = verticalGap;
        Dimension size = computeCellSize(parent);
        logger.debug("Laying out for cell size {}", size);
        for (Component component : children) {
            component.setBounds(c_, r_, size.width, size.height);
            col++;
            c_ += size.width + horizontalGap;
            // After every columns-th child the next row starts back at the left gap, one cell
            // height plus one gap lower.
            if (col == columns) {
                col = 0;
                c_ = horizontalGap;
                r_ += size.height + verticalGap;
            }
        }
    }

    /**
     * Computes the size of every single cell, given the width of the parent container.
     */
    private Dimension computeCellSize(Container parent) {
        // Example: width 1000, gap 10 and 3 columns give (1000 - 10) / 3 - 10 = 320, with integer
        // division dropping any remainder.
        int cw = (getContainerWidth(parent) - horizontalGap) / columns - horizontalGap;
        int ch = cellSizer.heightForWidth(cw);
        return new Dimension(cw, ch);
    }

    /**
     * Computes the visible width of the parent container, if it is enclosed in a JViewport, otherwise
     * returns the width of the container.
     */
    private int getContainerWidth(Container parent) {
        int cw;
        Container outer = parent.getParent();
        // Inside a JViewport the visible extent is used instead of the panel's own width, so cells
        // fit the visible area.
        if (outer != null && outer instanceof JViewport) {
            JViewport viewport = (JViewport) outer;
            cw = (int) viewport.getExtentSize().getWidth();
        }
        else {
            cw = parent.getWidth();
        }
        return cw;
    }

    private int rowCount() {
        // Rounds up: 7 children in 3 columns give 2 full rows plus 1 partial row, so 3.
        return children.size() / columns + ((children.size() % columns !=  0) ? 1 : 0);
    }
}
