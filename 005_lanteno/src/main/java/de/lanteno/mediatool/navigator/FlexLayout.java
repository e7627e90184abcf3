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
 * layout manager that stacks components vertically and shrinks flexible components
 * so that the total height fits into the container as far as possible.
 */
public class FlexLayout implements LayoutManager, LayoutManager2 
{
	/**
	 * Cached results. Null means recompute. All four are cleared together in invalidateLayout.
	 */
	private Dimension preferredSize;
	private Dimension minimumSize;
	private Dimension maximumSize;
	private int[] componentHeights;

	/**
	 * No constraints are kept. Children are always read straight from the container.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) 
	{
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) 
	{
	}

	@Override
	public void removeLayoutComponent(Component comp) 
	{
	}
	
	@Override
	public void invalidateLayout(Container target)
	{
		this.minimumSize = null;
		this.preferredSize = null;
		this.maximumSize = null;
		// Heights depend on the container's height, so they must be dropped here, or a resize
		// would keep the old distribution.
		this.componentHeights = null;
	}
	
	/**
	 * Fills all three cached sizes in one go. Invisible children add nothing, and insets are added
	 * once to each sum.
	 */
	private void computeSizes(Container container)
	{
		int prefHeight = 0;
		int prefWidth = 0;
		int minHeight = 0;
		int minWidth = 0;
		int maxHeight = 0;
		int maxWidth = 0;
		final int nComps = container.getComponentCount();
		final Dimension d = null;

		// minimum size: widest minimum width, sum of minimum heights
		// of the visible children
		//
		for (int i = 0 ; i < nComps ; i++) {
			final Component c = container.getComponent(i);
			if (c.isVisible()) {
				final Dimension sz = c.getMinimumSize();
				minHeight += sz.height;
				minWidth = Math.max(sz.width, minWidth);
			}
		}
		final Insets insets = container.getInsets();
		minimumSize = new Dimension(minWidth + insets.left + insets.right,
					 minHeight + insets.top + insets.bottom);

		// preferred size: widest preferred width, sum of preferred heights
		// of the visible children
		//
		for (int i = 0 ; i < nComps ; i++) {
			final Component c = container.getComponent(i);
			if (c.isVisible()) {
				final Dimension sz = c.getPreferredSize();
				prefHeight += sz.height;
				prefWidth = Math.max(sz.width, prefWidth);
			}
		}
		preferredSize = new Dimension(prefWidth + insets.left + insets.right,
					   prefHeight + insets.top + insets.bottom);

		// maximum size: widest maximum width, sum of maximum heights
		// of the visible children
		//
		for (int i = 0 ; i < nComps ; i++) {
			final Component c = container.getComponent(i);
			if (c.isVisible()) {
				// A child left at the default maximum height of Short.MAX_VALUE adds 32767 to the
				// summed maximum height.
				final Dimension sz = c.getMaximumSize();
				maxHeight += sz.height;
				maxWidth = Math.max(sz.width, maxWidth);
			}
		}
		maximumSize = new Dimension(maxWidth + insets.left + insets.right,
					 maxHeight + insets.top + insets.bottom);
	}
	
	@Override
	public Dimension preferredLayoutSize(Container target) 
	{
		// If any one of the three sizes is missing, all three are recomputed.
		if (preferredSize == null)
		{
			this.computeSizes(target);
		}
		return preferredSize;
	}

	@Override
	public Dimension minimumLayoutSize(Container target) 
	{
		if (minimumSize == null)
		{
			this.computeSizes(target);
		}
		return minimumSize;
	}
	
	@Override
	public Dimension maximumLayoutSize(Container target)
	{
		if (maximumSize == null)
		{
			this.computeSizes(target);
		}
		return maximumSize;
	}

	@Override
	public float getLayoutAlignmentX(Container target)
	{
		return 0f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) 
	{
		return 0f;
	}

	/**
	 * Causes the contained components to be laid out.
	 * @see #minimumLayoutSize
	 * @see #preferredLayoutSize
	 */
	@Override
	public void layoutContainer(Container target) 
	{
		Insets insets = target.getInsets();
		int x = insets.left;
		int y = insets.top;
		int w = target.getWidth() - (insets.left + insets.right);
		// Heights are distributed once after each invalidation and reused on later layouts.
		if (this.componentHeights == null)
		{
			this.allocateHeights(target, insets);
		}
		for (int i = 0 ; i < target.getComponentCount() ; i++) 
		{
			Component c = target.getComponent(i);
			if (c.isVisible()) 
			{
				// Invisible children are skipped and do not advance y. Every visible child gets
				// the full inner width.
				c.setBounds(x, y, w, this.componentHeights[i]);
				y += this.componentHeights[i];
			}
		}
	}
	
	/**
	 * distributes the available height among the components; if the preferred
	 * heights do not fit, flexible components are shrunk
	 */
	private void allocateHeights(Container target, Insets insets)
	{
		final int targetHeight = target.getHeight() - (insets.top + insets.bottom);
		Dimension d;
		int fixed = 0;
		int preferredTotal = 0;
		int nComps = target.getComponentCount();
		int nFlexible = 0;
		this.componentHeights = new int[nComps];
		boolean[] occupied = new boolean[nComps];
		for (int i = 0 ; i < nComps ; i ++) 
		{
			Component c = target.getComponent(i);
			if (c.isVisible()) 
			{
				d = c.getPreferredSize();
				if (!(c instanceof ItemListController) || !((ItemListController)c).isExpanded())
				{
					occupied[i] = true;
					fixed += d.height;
				}
				else
				{
					nFlexible ++;
				}
				this.componentHeights[i] = d.height;
				preferredTotal += d.height;
			}
			else
			{
				// Invisible children count as settled with height 0, so the distribution below
				// skips them.
				occupied[i] = true;
				this.componentHeights[i] = 0;
			}
		}
		//can container hold fixed and preferred components?
		if (preferredTotal > targetHeight)
		{
			if (nFlexible > 0)
			{
				int preferredPerFlexible;
				//compute preferred height per flexible component
				if (nFlexible > 1)
				{
					// Zero or negative when fixed children already exceed the space. Then no
					// flexible child qualifies in this loop.
					preferredPerFlexible = (targetHeight - fixed) / nFlexible;
					//any flexible components that can be filled with preferred?
					for (int i = 0; i < nComps; i ++)
					{
						if (!occupied[i] && this.componentHeights[i] <= preferredPerFlexible)
						{
							//this is a flexible component that is to be given the preferred height
							occupied[i] = true;
							fixed += this.componentHeights[i];
							nFlexible -- ;
						}
					}
				}
				if (nFlexible > 0)
				{
					int rest = 0;
					int lastFlexible = -1;
					int remaining = targetHeight - fixed;
					// At most three passes. Stops early once the space is used up or every
					// flexible child has been settled.
					for (int pass = 0; remaining > 0 && nFlexible > 0 && pass < 3; pass ++)
					{
						preferredPerFlexible = (remaining) / nFlexible;
						// When less than one pixel per child remains, the pass changes nothing.
						// The leftover is handled after the loop.
						if (preferredPerFlexible > 0)
						{
							lastFlexible = -1;
							//any components that need less than that for preferred?
							for (int i = 0; i < nComps; i ++)
							{
								if (!occupied[i])
								{
									if (preferredPerFlexible < this.componentHeights[i])
									{
										lastFlexible = i;
										// this is a component we cannot fill completely
										// -> give the space we have to the component
										if (pass == 0)
										{
											this.componentHeights[i] = preferredPerFlexible;
										}
										else
										{
											this.componentHeights[i] += preferredPerFlexible;
										}
										remaining -= preferredPerFlexible;
									}
									else
									{
										// this is a flexible component that is to be given the preferred height
										remaining -= this.componentHeights[i];
										occupied[i] = true;
										nFlexible -- ;
									}
								}
							}
						}
					}
					// Leftover from integer division goes to the last child shrunk. For example,
					// 101 pixels for two children gives 50 each, and the last gets 1 more.
					rest += remaining;
					if (rest > 0 && lastFlexible >= 0)
					{
						this.componentHeights[lastFlexible] += rest;
						rest = 0;
					}
				}
			}
			else
			{
				// Nothing can shrink, so children keep their preferred heights and extend past the
				// container's bottom.
				LoggerFactory.getLogger(this.getClass().getName())
					 .warn("Layout too high, no flexible components found. Giving components what they need.");
			}
		}
	}
}
