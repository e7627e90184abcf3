/*
 * Lays out components in a fixed number of equal-sized columns, each cell as wide as the visible
 * width allows and as tall as the aspect ratio gives for that width. Components are placed in the
 * order they were recorded through addLayoutComponent, left to right, wrapping after every columns
 * cells. Preferred and minimum sizes are equal and computed from the current width, so the grid
 * fills the width and grows downward as rows are added.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.media.codec.AspectRatio;

public class CellGridLayout implements LayoutManager {

    /**
     * Placement order, kept apart from the container's children, so only components passed to
     * addLayoutComponent are laid out.
     */
    private final List<Component> components = new ArrayList<Component>();
    /**
     * Must be positive: computeCellSize and computeRowCount divide by it, so zero throws
     * ArithmeticException.
     */
    private int columns;
    private AspectRatio aspect;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private int horizontalGap = 0;
    private int verticalGap = 0;

    /**
     * Creates a new {@code CellGridLayout} instance.
     * @param columns the number of columns for the grid
     * @param aspect the aspect ratio for the cells
     */
    public CellGridLayout(int columns, AspectRatio aspect) {
        this.columns = columns;
        this.aspect = aspect;
    }

    /**
     * @return the horizontal gap between cells, defaults to 0
     */
    public int getHorizontalGap() {
        return horizontalGap;
    }

    /**
     * Sets the horizontal gap between cells.
     * @param horizontalGap gap in pixels
     */
    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
    }

    /**
     * @return the vertical gap between cells, defaults to 0
     */
    public int getVerticalGap() {
        return verticalGap;
    }

    /**
     * Sets the vertical gap between cells.
     * @param verticalGap gap in pixels
     */
    public void setVerticalGap(int verticalGap) {
        this.verticalGap = verticalGap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        logger.debug("Added {}", comp);
        components.add(comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        logger.debug("Removed {}", comp);
        components.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension cellSize = computeCellSize(parent);
        int rows = computeRowCount();
        // Gaps sit on both outer edges and between cells, so n cells need n + 1 gaps; with width
        // 640, gap 10 and 3 columns the cells are 200 wide and the width comes back as 3*200 +
        // 4*10 = 640.
        Dimension preferred = new Dimension(cellSize.width * columns + horizontalGap * (columns + 1),
            cellSize.height * rows + verticalGap * (rows + 1));
        logger.debug("Prefsize returned as {} for {} rows", preferred, rows);
        return preferred;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Dimension minimum = preferredLayoutSize(parent);
        logger.debug("Minsize returned as {}", minimum);
        return minimum;
    }

    @Override
    public void layoutContainer(Container parent) {
        int column = 0;
        int gridX = horizontalGap;
        int gridY = verticalGap;
        Dimension cellSize = computeCellSize(parent);
        logger.debug("Laying out for cell size {}", cellSize);
        for (Component c : components) {
            c.setBounds(gridX, gridY, cellSize.width, cellSize.height);
            column++;
            gridX += cellSize.width + horizontalGap;
            if (column == columns) {
                column = 0;
                gridX = horizontalGap;
                gridY += cellSize.height + verticalGap;
            }
        }
    }

    private Dimension computeCellSize(Container parent) {
        // Example: (640 - 10) / 3 - 10 = 200; integer division can leave up to columns - 1 pixels
        // unused at the right.
        int cellWidth = (getContainerWidth(parent) - horizontalGap) / columns - horizontalGap;
        int cellHeight = aspect.scaleHeight(cellWidth);
        return new Dimension(cellWidth, cellHeight);
    }

    private int getContainerWidth(Container comp) {
        Container p = comp.getParent();
        // Inside a JViewport the visible extent is used, so cell width follows the visible width
        // rather than the container's own width.
        return (p != null && p instanceof JViewport) ? (int) ((JViewport) p).getExtentSize().getWidth()
            : comp.getWidth();
    }

    private int computeRowCount() {
        // Ceiling of size / columns: 7 components in 3 columns give 2 + 1 = 3 rows; no components
        // give 0 rows.
        return (components.size() / columns) + (components.size() % columns != 0 ? 1 : 0);
    }

}
