package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.filter.ItemListController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;

import org.slf4j.LoggerFactory;

/**
 * {@link LayoutManager} stacking the visible components vertically at full width.
 * 
 * If the preferred heights do not fit, the available height is distributed
 * among the flexible {@link ItemListController} components.
 *
 */
public class PanelLayout implements LayoutManager, LayoutManager2  {

	/**
	 * Cached sizes. They stay valid until invalidateLayout() clears them.
	 */
	private Dimension preferredSize;
	private Dimension minimumSize;
	private Dimension maximumSize;
	/**
	 * One entry per child, indexed like getComponent(i). Hidden children keep 0.
	 */
	private int[] heights;

	@Override
	public void addLayoutComponent(String name, Component comp) { }

	@Override
	public void addLayoutComponent(Component comp, Object constraints) { }

	@Override
	public void removeLayoutComponent(Component comp) { }

	/**
	 * No alignment currently used.
	 */
	@Override
	public float getLayoutAlignmentX(Container target) { return 0f; }

	/**
	 * No alignment currently used.
	 */
	@Override
	public float getLayoutAlignmentY(Container target) { return 0f; }

	/**
	 * Invalidated sizes.
	 */
	@Override
	public void invalidateLayout(Container target) {
		minimumSize = null;
		preferredSize = null;
		maximumSize = null;
		// Clearing heights makes the next layoutContainer() distribute the space again.
		heights = null;
	}

	private void computeSizes(Container parent) {
		int compCount = parent.getComponentCount();

		int minW = 0;
		int minH = 0;

		int prefW = 0;
		int prefH = 0;

		int maxW = 0;
		int maxH = 0;
		
		for (int i = 0; i < compCount; i++) {
			Component c = parent.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getMinimumSize();
				// Width is the widest visible child. Height is the sum of the visible children,
				// because they are stacked.
				minW = Math.max(d.width, minW);
				minH += d.height;

				d = c.getPreferredSize();
				prefW = Math.max(d.width, prefW);
				prefH += d.height;

				d = c.getMaximumSize();
				maxW = Math.max(d.width, maxW);
				maxH += d.height;
			}
		}
		Insets insets = parent.getInsets();
		// For example, children of 120x40 and 80x60 with 5-pixel insets on each side give 130x110.
		minimumSize = new Dimension(minW + insets.left + insets.right, minH + insets.top + insets.bottom);
		preferredSize = new Dimension(prefW + insets.left + insets.right, prefH + insets.top + insets.bottom);
		maximumSize = new Dimension(maxW + insets.left + insets.right, maxH + insets.top + insets.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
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
		int currentX = insets.left;
		int currentY = insets.top;

		int currentWidth = parent.getWidth() - (insets.left + insets.right);
		// Heights are reused until invalidateLayout() runs, even if the parent's height has
		// changed since.
		if (heights == null) {
			distributeHeights(parent, insets);
		}
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (c.isVisible()) {
				// Every visible child gets the full inner width. Only its height varies.
				c.setBounds(currentX, currentY, currentWidth, heights[i]);
				currentY += heights[i];
			}
		}
	}

	/**
	 * Distributes the heights by the following algorithm:
	 * 
	 * 1. All components are set to their preferred height; non-flexible and
	 * invisible components are satisfied.
	 * 2. If the total fits into the available height, the layout is complete.
	 * 3. Otherwise, flexible components with a preferred height not larger than
	 * the remaining height / #flexible-components are satisfied.
	 * 4. The remaining height is split among the unsatisfied flexible components
	 * in up to three passes.
	 * 
	 * @param parent
	 * @param insets
	 */
	private void distributeHeights(Container parent, Insets insets) {
		int availableHeight = parent.getHeight() - (insets.top + insets.bottom);
		int totalHeight = 0;
		int requiredHeight = 0;
		int fullComponentCount = 0;
		int compCount = parent.getComponentCount();
		heights = new int[compCount];
		boolean[] satisfied = new boolean[compCount];
		for (int i = 0; i < compCount; i++) {
			Component c = parent.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// Only an ItemListController that is expanded may be shrunk.
				// Everything else always keeps its preferred height.
				if (c instanceof ItemListController && ((ItemListController)c).isExpanded()) {
					fullComponentCount++;
				}
				else {
					satisfied[i] = true;
					requiredHeight += d.height;
				}
				heights[i] = d.height;
				totalHeight += d.height;
			}
			else {
				satisfied[i] = true;
				heights[i] = 0;
			}
		}
		// When everything fits, preferred heights are kept and any extra space stays empty at the
		// bottom.
		if (totalHeight > availableHeight) {

			if (fullComponentCount > 0) {
				if (fullComponentCount > 1) {
					// For example, 500 available, 100 fixed, and flexible children preferring 50,
					// 300 and 400 give a rest of 400, or 133 per child. The 50 is satisfied, so
					// the required height becomes 150 with two children left. The share is not
					// recomputed inside this loop.
					int restHeight = availableHeight - requiredHeight;
					int restPerFullComponent = restHeight / fullComponentCount;
					for (int i = 0; i < compCount; i++) {
						if (!satisfied[i] && heights[i] <= restPerFullComponent) {
							satisfied[i] = true;
							requiredHeight += heights[i];
							fullComponentCount--;
						}
					}
				}
				// If the fixed children alone exceed the available height, restHeight is not
				// positive. No pass then runs, and the flexible children keep their preferred
				// heights, so the layout overflows.
				if (fullComponentCount > 0) {
					int restHeight = availableHeight - requiredHeight;
					int height = -1;
					// At most three passes. The loop stops early when no height is left or no
					// flexible child remains.
					for (int passes = 0; restHeight > 0 && fullComponentCount > 0 && passes < 3; passes++) {
						int restPerFullComponent = restHeight / fullComponentCount;
						// When the rest is smaller than the number of children, the share is 0 and
						// the pass changes nothing.
						if (restPerFullComponent > 0) {
							height = -1;
							for (int i = 0; i < compCount; i++) {
								if (!satisfied[i]) {
									if (restPerFullComponent < heights[i]) {
										height = i;
										// assign available rest height from first pass.
										// alloc equal height from second pass on.
										if (passes == 0) {
											// Continuing the example: a rest of 350 gives a share
											// of 175, so the 300 child and the 400 child both get
											// 175, which totals 500.
											heights[i] = restPerFullComponent;
										}
										else {
											// From the second pass on, a child already shrunk
											// grows by the new share.
											heights[i] = heights[i] + restPerFullComponent;
										}
										restHeight -= restPerFullComponent;
									}
									else {
										restHeight -= heights[i];
										satisfied[i] = true;
										fullComponentCount--;
									}
								}
							}
						}
					}
					if (restHeight > 0) {
						// The last shrunk component gets the rest.
						if (height >= 0) {
							// Leftover from integer division goes to the last child shrunk. For
							// example, a rest of 301 over two children gives 150 each, and the
							// last one receives the extra 1. Nothing is assigned if no child was
							// shrunk.
							heights[height] += restHeight;
						}
					}
				}
			}
			else {
				// Preferred heights are kept, so the children extend past the bottom of the
				// parent.
				org.slf4j.LoggerFactory.getLogger(getClass().getName()).warn("Layout too high, no flexible components found. Giving components what they need.");
			}

		}
	}

}
