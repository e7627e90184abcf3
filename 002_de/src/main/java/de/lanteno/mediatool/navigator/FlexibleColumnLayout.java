/*
 * Stacks a container's visible children top to bottom, each stretched to the inner width, and
 * shrinks their heights when the column does not fit. computeSizes caches the minimum, preferred
 * and maximum sizes together: the widest child, the summed child heights, plus insets.
 * distributeHeights caches per-row heights on the first layoutContainer call. invalidateLayout
 * clears both caches, so a new parent size or changed children take effect only after it runs.
 * Collapsed CollapsibleComponent rows keep their preferred height; expanded ones and all other
 * components are the flexible rows that give up space.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.browse.CollapsibleComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;

import org.slf4j.LoggerFactory;

/**
 * A layout to render components in a flexible column.
 * <p>
 * Tries to fit and render every component at it's preferred size, but if there is not enough
 * space available it reclaims as it tries find the best resolution.
 * </p>
 */
public class FlexibleColumnLayout implements LayoutManager, LayoutManager2 {

    private Dimension preferredSize;
    private Dimension minimumSize;
    private Dimension maximumSize;
    /**
     * Indexed like the parent's components, with hidden ones at height 0, so layoutContainer can
     * use the child index directly.
     */
    private int[] rowHeights;

    /**
     * Children are read from the parent on every pass, so no per-component bookkeeping is kept.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
        // nop
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // nop
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // nop
    }

    @Override
    public void invalidateLayout(Container target) {
        minimumSize = null;
        preferredSize = null;
        maximumSize = null;
        rowHeights = null;
    }

    /**
     * Counts only visible children; widths take the maximum and heights the sum. Example: insets
     * of 2 on every side and preferred sizes 100x20 and 80x30 give a preferred size of 104x54.
     */
    private void computeSizes(Container parent) {

        int n = parent.getComponentCount();
        int width = 0, height = 0;
        int preferredWidth = 0, preferredHeight = 0;
        int maxWidth = 0, maxHeight = 0;

        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            if (c.isVisible()) {
                Dimension min = c.getMinimumSize();
                width = Math.max(min.width, width);
                height += min.height;

                Dimension size = c.getPreferredSize();
                preferredWidth = Math.max(size.width, preferredWidth);
                preferredHeight += size.height;

                Dimension max = c.getMaximumSize();
                maxWidth = Math.max(max.width, maxWidth);
                maxHeight += max.height;
            }
        }

        Insets insets = parent.getInsets();
        minimumSize = new Dimension(
            width + insets.left + insets.right,
            height + insets.top + insets.bottom
        );

        preferredSize =
            new Dimension(
                preferredWidth + insets.left + insets.right,
                preferredHeight + insets.top + insets.bottom
            );

        maximumSize = new Dimension(
            maxWidth + insets.left + insets.right,
            maxHeight + insets.top + insets.bottom
        );
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {

        // All three sizes are filled together, so whichever getter runs first after invalidation
        // fills every cache.
        if (preferredSize == null) {
            computeSizes(parent);
        }
        return preferredSize;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {

        if (minimumSize == null) {
            computeSizes(parent);
        }
        return minimumSize;
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        if (maximumSize == null) {
            computeSizes(target);
        }
        return maximumSize;
    }

    @Override
    public void layoutContainer(Container parent) {

        Insets insets = parent.getInsets();
        int currentRowX = 0;
        int currentRowY = insets.top;
        int maxWidth = parent.getWidth() - (insets.left + insets.right);
        // Heights are distributed once per invalidation, using the parent's height at that moment.
        if (rowHeights == null) {
            distributeHeights(parent, insets);
        }
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component component = parent.getComponent(i);
            if (component.isVisible()) {
                // Each visible child gets the inner width and its cached height, and y advances by
                // that height, so rows never overlap.
                component.setBounds(currentRowX, currentRowY, maxWidth, rowHeights[i]);
                currentRowY += rowHeights[i];
            }
        }
    }

    /**
     * First pass records each visible child's preferred height and marks collapsed and hidden rows
     * final, with reservedHeight summing the final visible rows. Flexible rows are shrunk only
     * when the preferred total exceeds the available height.
     */
    private void distributeHeights(Container parent, Insets insets) {
        int availableHeight = parent.getHeight() - (insets.top + insets.bottom);
        int totalHeight = 0, reservedHeight = 0, flexibleCount = 0;
        int componentCount = parent.getComponentCount();
        rowHeights = new int[componentCount];
        boolean[] rowHeightFinal = new boolean[componentCount];
        for (int i = 0; i < componentCount; i++) {
            Component component = parent.getComponent(i);
            if (component.isVisible()) {
                Dimension preferredSize = component.getPreferredSize();
                if (component instanceof CollapsibleComponent) {
                    if (!((CollapsibleComponent) component).isExpanded()) {
                        rowHeightFinal[i] = true;
                        reservedHeight += preferredSize.height;
                    } else {
                        flexibleCount++;
                    }
                } else {
                    flexibleCount++;
                }
                rowHeights[i] = preferredSize.height;
                totalHeight += preferredSize.height;
            } else {
                rowHeightFinal[i] = true;
                rowHeights[i] = 0;
            }
        }

        if (totalHeight > availableHeight) {
            if (flexibleCount > 0) {
                if (flexibleCount > 1) {
                    // Fair share per flexible row; rows already at or below it are fixed at their
                    // preferred height and reserved. Example: 300 available and rows of 50, 200
                    // and 200 give a share of 100, so the 50 row is fixed and 250 remains for two
                    // rows.
                    int newHeight = (availableHeight - reservedHeight) / flexibleCount;
                    for (int i = 0; i < componentCount; i++) {
                        if (!rowHeightFinal[i] && !(rowHeights[i] > newHeight)) {
                            rowHeightFinal[i] = true;
                            reservedHeight += rowHeights[i];
                            flexibleCount--;
                        }
                    }
                }
                if (flexibleCount > 0) {
                    // The space still to hand out among the remaining flexible rows.
                    int droppedHeight = availableHeight - reservedHeight;
                    int lastFlexibleIdx = -1;
                    // At most three passes split the leftover evenly. In the first pass a row
                    // taller than the share is cut to the share; a row that fits is fixed at its
                    // height. Continuing the example, 250 over two rows gives 125 each, both rows
                    // become 125 and nothing is left.
                    for (int distributionPass = 0; droppedHeight > 0 && flexibleCount > 0 && distributionPass < 3; distributionPass++) {
                        int localDrop = droppedHeight / flexibleCount;
                        // A leftover smaller than the number of flexible rows gives a share of 0,
                        // so the pass changes nothing and the remainder falls to the step below.
                        if (localDrop > 0) {
                            lastFlexibleIdx = -1;
                            for (int i = 0; i < componentCount; i++) {
                                if (!rowHeightFinal[i]) {
                                    if (localDrop < rowHeights[i]) {
                                        lastFlexibleIdx = i;
                                        if (distributionPass == 0) {
                                            rowHeights[i] = localDrop;
                                        } else {
                                            rowHeights[i] += localDrop;
                                        }
                                        droppedHeight -= localDrop;
                                    } else {
                                        droppedHeight -= rowHeights[i];
                                        rowHeightFinal[i] = true;
                                        flexibleCount--;
                                    }
                                }
                            }
                        }
                    }
                    // Absorbs the division remainder, e.g. 251 over two rows gives 125 each and
                    // the extra 1 goes to the last row that was cut.
                    if (droppedHeight > 0 && lastFlexibleIdx >= 0) {
                        // give the remaining height to the last shrunk component
                        rowHeights[lastFlexibleIdx] += droppedHeight;
                    }
                }
            } else {
                // With no flexible rows the preferred heights stand, so the column is taller than
                // the parent.
                LoggerFactory.getLogger(getClass().getName()).warn(
                    "Layout too high, no flexible components found. Giving components what they need.");
            }
        }
    }

    /**
     * Zero alignment on both axes, that is left and top.
     */
    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0;
    }
}
