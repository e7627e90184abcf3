/*
 * Lays out the container's visible children left to right, each at its preferred width, and
 * centres each one vertically. The order list is the single source of the row order:
 * `layoutContainer` and the size methods both walk it through `visible()`, so the row follows add
 * order and not the container's child order. The `size` helper serves both preferred and minimum
 * sizes, and the maximum size is the preferred size.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays the children out in a row, each at its preferred size, with the given gap between
 * neighbours; a negative gap makes them overlap. The row keeps the order in which the children
 * were added, so raising one in the z-order (FocusRaisePanel) does not move it.
 */
public class OverlapLayout implements LayoutManager2 {

    private final int gap;
    /**
     * Children in the order they were first added; a child is laid out only while its parent is
     * the container being laid out and it is visible.
     */
    private final List<Component> order = new ArrayList<>();

    public OverlapLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // A component added again keeps its first place in the row instead of moving to the end.
        if (!order.contains(comp)) {
            order.add(comp);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        order.remove(comp);
    }

    private List<Component> visible(Container parent) {
        List<Component> result = new ArrayList<>();
        for (Component c : order) {
            if (c.getParent() == parent && c.isVisible()) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Width is the sum of child widths plus one gap between each pair, and height is the tallest
     * child, both plus insets. For example, widths 40 and 60 with gap -10 give 90.
     */
    private Dimension size(Container parent, boolean minimum) {
        synchronized (parent.getTreeLock()) {
            int width = 0;
            int height = 0;
            List<Component> children = visible(parent);
            for (Component c : children) {
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                width += d.width;
                height = Math.max(height, d.height);
            }
            // With zero or one visible child there is no gap to add.
            if (children.size() > 1) {
                width += gap * (children.size() - 1);
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    /**
     * The container is never asked to grow beyond its preferred size.
     */
    @Override
    public Dimension maximumLayoutSize(Container target) {
        return preferredLayoutSize(target);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            // Children taller than this space are clipped to it. Shorter ones are centred: with 30
            // available and a child 20 high, the child starts 5 below the top inset.
            int height = parent.getHeight() - insets.top - insets.bottom;
            for (Component c : visible(parent)) {
                Dimension d = c.getPreferredSize();
                int h = Math.min(d.height, height);
                c.setBounds(x, insets.top + (height - h) / 2, d.width, h);
                // With a negative gap the next child starts inside the previous one.
                x += d.width + gap;
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * No sizes are cached, so there is nothing to reset.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
