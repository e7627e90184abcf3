/*
 * Lays components out in one left-to-right row at the container's full inner height. Each
 * component gets its preferred width, and when the row does not fit, non-separator components are
 * shrunk in priority order. computeSizes fills the minimum, preferred and maximum caches together,
 * the first layout fills the per-index width array, and invalidateLayout clears all of them.
 * Priority depends on position alone: the last component ranks highest, the third from last next,
 * the first after that, and all others lowest.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.slf4j.LoggerFactory;

public class PriorityLayout implements LayoutManager, LayoutManager2
{
    /**
     * Client property keys: shrunkBy receives the pixels removed from each component, and
     * animationFactor is read as a Double giving the fraction of that reduction to restore.
     */
    static final String SHRUNK_BY_KEY = PriorityLayout.class.getName() + ".shrunkBy";
    static final String ANIMATION_FACTOR_KEY = PriorityLayout.class.getName() + ".animationFactor";

    private Dimension preferredSize;
    private Dimension minimumSize;
    private Dimension maximumSize;
    private int[] componentWidths;
    /**
     * Components without an entry are treated as ELEMENT.
     */
    private Map<Component, ComponentType> componentTypes = new HashMap<>();

    @Override
    public void addLayoutComponent(String s, Component component)
    {
    }

    @Override
    public void addLayoutComponent(final Component component, final Object o)
    {
        // The component must already have a parent, whose tree lock guards the map; constraints
        // that are not a ComponentType are ignored.
        synchronized (component.getParent().getTreeLock())
        {
            if (o instanceof ComponentType)
            {
                componentTypes.put(component, (ComponentType) o);
            }
        }
    }

    @Override
    public void removeLayoutComponent(Component component)
    {
        synchronized (component.getParent().getTreeLock())
        {
            componentTypes.remove(component);
        }
    }

    @Override
    public void invalidateLayout(Container container)
    {
        minimumSize = null;
        preferredSize = null;
        maximumSize = null;
        componentWidths = null;
    }

    @Override
    public Dimension preferredLayoutSize(Container container)
    {
        if (preferredSize == null)
        {
            computeSizes(container);
        }
        return preferredSize;
    }

    private void computeSizes(Container container)
    {
        int minWidth = 0;
        int minHeight = 0;
        int preferredWidth = 0;
        int preferredHeight = 0;
        int maximumWidth = 0;
        int maximumHeight = 0;

        int componentCount = container.getComponentCount();
        // Invisible children count for nothing. Widths add along the row, heights take the tallest
        // child, and insets are then added; for example, children preferring 40x20 and 60x30
        // inside 2 px insets give 104x34.
        for (int i = 0; i < componentCount; i++)
        {
            Component comp = container.getComponent(i);
            if (!comp.isVisible())
            {
                continue;
            }

            Dimension d = comp.getMinimumSize();
            minWidth += d.width;
            minHeight = Math.max(d.height, minHeight);

            d = comp.getPreferredSize();
            preferredWidth += d.width;
            preferredHeight = Math.max(d.height, preferredHeight);

            d = comp.getMaximumSize();
            maximumWidth += d.width;
            maximumHeight = Math.max(d.height, maximumHeight);
        }
        Insets insets = container.getInsets();
        this.minimumSize =
            new Dimension(minWidth + insets.left + insets.right, minHeight + insets.top + insets.bottom);
        this.preferredSize =
            new Dimension(
                preferredWidth + insets.left + insets.right, preferredHeight + insets.top + insets.bottom);
        this.maximumSize =
            new Dimension(
                maximumWidth + insets.left + insets.right, maximumHeight + insets.top + insets.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container container)
    {
        if (minimumSize == null)
        {
            computeSizes(container);
        }
        return minimumSize;
    }

    @Override
    public Dimension maximumLayoutSize(Container container)
    {
        if (maximumSize == null)
        {
            computeSizes(container);
        }
        return maximumSize;
    }

    @Override
    public float getLayoutAlignmentX(Container container)
    {
        return 0;
    }

    @Override
    public float getLayoutAlignmentY(Container container)
    {
        return 0.5f;
    }

    @Override
    public void layoutContainer(Container container)
    {
        Insets insets = container.getInsets();
        int x = insets.left;
        int y = insets.top;
        int height = container.getHeight() - (insets.top + insets.bottom);

        // The widths are computed once and reused until invalidateLayout clears them.
        if (componentWidths == null)
        {
            distributeWidths(container, insets);
        }

        for (int i = 0; i < container.getComponentCount(); i++)
        {
            var component = container.getComponent(i);
            if (!component.isVisible())
            {
                continue;
            }
            component.setBounds(x, y, componentWidths[i], height);
            x += componentWidths[i];
        }
    }

    private void distributeWidths(Container container, Insets insets)
    {
        int containerWidth = container.getWidth() - (insets.left + insets.right);
        int componentCount = container.getComponentCount();
        int preferredSizeSum = 0;
        int separatorWidths = 0;
        int flexibleComps = 0;
        componentWidths = new int[componentCount];
        Map<Priority, List<LayoutItem>> map = new HashMap<>();
        for (Priority p : Priority.values())
        {
            map.put(p, new ArrayList<>());
        }

        for (int i = 0; i < componentCount; i++)
        {
            // Every child must be a JComponent, because the cast comes before the visibility
            // check; each child's shrunkBy is reset to 0.
            JComponent comp = (JComponent) container.getComponent(i);
            comp.putClientProperty(SHRUNK_BY_KEY, 0);
            if (!comp.isVisible())
            {
                componentWidths[i] = 0;
                continue;
            }
            var size = comp.getPreferredSize();
            var compLo = componentTypes.get(comp);
            if (compLo == null)
            {
                compLo = ComponentType.ELEMENT;
            }
            // Separators keep their preferred width and never join a priority group.
            if (compLo == ComponentType.SEPARATOR)
            {
                separatorWidths += size.width;
            }
            else
            {
                flexibleComps++;
                Priority priority;
                // The checks run in this order, so with one child, index 0 counts as last and gets
                // VERY_HIGH, and with three children it is third from last and gets HIGH. Indices
                // count separators and invisible children too.
                if (i == componentCount - 1)
                {
                    priority = Priority.PRIORITY_VERY_HIGH;
                }
                else if (i == componentCount - 3)
                {
                    priority = Priority.PRIORITY_HIGH;
                }
                else if (i == 0)
                {
                    priority = Priority.PRIORITY_MEDIUM;
                }
                else
                {
                    priority = Priority.PRIORITY_LOW;
                }
                map.get(priority).add(new LayoutItem(i, comp, priority, comp.getMinimumSize().width, size.width));
            }
            componentWidths[i] = size.width;
            preferredSizeSum += size.width;
        }
        // Nothing shrinks unless the preferred widths exceed the inner width; otherwise every
        // visible child keeps its preferred width.
        if (preferredSizeSum > containerWidth)
        {
            if (flexibleComps > 0)
            {
                int widthLeft = containerWidth;
                widthLeft -= separatorWidths;
                int shrinkMe = preferredSizeSum - containerWidth;
                var priorities = Arrays.asList(Priority.values());
                // Weights are taken in ascending order, so LOW shrinks first and VERY_HIGH last,
                // and the loop returns as soon as the overflow is covered.
                priorities.sort(Comparator.comparingInt(p -> p.weight));
                for (Priority p : priorities)
                {
                    if (shrinkMe <= 0)
                    {
                        return;
                    }
                    // The group is removed before summing, so compsSum covers only the groups
                    // still waiting, which are reserved at their preferred widths; the current
                    // group shares what is left.
                    List<LayoutItem> components = map.remove(p);

                    var compsSum = 
                        map.entrySet().stream()
                            .flatMap(e -> e.getValue().stream())
                            .mapToInt(c -> c.preferredWidth)
                            .sum();
                    int widthAvailable = widthLeft - compsSum;
                    int shrunkMe = shrinkComponents(components, widthAvailable, shrinkMe);
                    widthLeft -= shrunkMe;
                    shrinkMe -= shrunkMe;
                }
            }
            else
            {
                // Without flexible components nothing shrinks, and the row overflows the
                // container.
                LoggerFactory.getLogger(getClass().getName())
                    .warn("Layout too wide, no flexible components found. Giving components what they need.");
            }
        }
    }

    /**
     * Shrinks a group toward an equal share of availableWidth, widest first. No component goes
     * below its minimum width, and the group never loses more than the remaining overflow. Returns
     * the pixels removed, which the caller subtracts from both widthLeft and shrinkMe.
     */
    private int shrinkComponents(List<LayoutItem> list, int availableWidth, int shrinkMe)
    {
        // An empty group removes nothing, which also avoids dividing by zero below.
        if (list.size() == 0)
        {
            return 0;
        }
        list.sort(Collections.reverseOrder(Comparator.comparingInt(c -> c.preferredWidth)));
        int result = 0;
        // For example, take preferred widths 120, 80 and 40 with minimums of 30, availableWidth
        // 180 and shrinkMe 60, giving a share of 60. The 120 child loses min(90, 60, 60) = 60. The
        // 80 child then gets min(50, 0, 20) = 0 and is skipped, and the 40 child is under the
        // share, so 60 is returned.
        int widthPerComponent = availableWidth / list.size();
        for (var c : list)
        {
            int width = c.preferredWidth;
            if (width <= widthPerComponent)
            {
                continue;
            }
            int delta = Math.min(width - c.minimumWidth, Math.min(shrinkMe, width - widthPerComponent));
            if (delta <= 0)
            {
                continue;
            }
            result += delta;
            shrinkMe -= delta;
            // A factor above zero restores that fraction of the reduction; for example, factor 0.5
            // on a 120 px child losing 60 leaves 90 px, while shrunkBy and the returned total
            // still count the full 60.
            Double animationFactor = (Double) c.component.getClientProperty(ANIMATION_FACTOR_KEY);
            if (animationFactor != null && animationFactor > 0.0)
            {
                componentWidths[c.index] = width - delta + (int) (delta * animationFactor);
            }
            else
            {
                componentWidths[c.index] = width - delta;
            }
            c.component.putClientProperty(SHRUNK_BY_KEY, delta);
        }
        return result;
    }
}
