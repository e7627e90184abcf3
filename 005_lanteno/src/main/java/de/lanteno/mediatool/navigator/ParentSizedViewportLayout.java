package de.lanteno.mediatool.navigator;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.ViewportLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ViewportLayout that sets the preferred width or height of the view port
 * to that of its parent, depending on the configured axis.
 */
public class ParentSizedViewportLayout extends ViewportLayout
{
	private static Logger LOG = LoggerFactory.getLogger(ParentSizedViewportLayout.class);
	private SizeAxis axis;

	public ParentSizedViewportLayout(SizeAxis axis)
	{
		this.axis = axis;
	}
	
	/**
	 * Keeps the superclass's size on the other axis. Without a parent, the superclass's size is
	 * returned unchanged.
	 */
	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension res = super.preferredLayoutSize(parent);
		final Container p = parent.getParent();
		if (p != null)
		{
			final Dimension pSize = p.getSize();
			LOG.trace("comparing view port size {} to parent size {}", res, pSize);
			switch(this.axis)
			{
				case WIDTH:
					// The parent's current size may still be zero before its first layout.
					res.width = pSize.width;
					break;
				case HEIGHT:
					res.height = pSize.height;
					break;
			}
		}
		return res;
	}
}
