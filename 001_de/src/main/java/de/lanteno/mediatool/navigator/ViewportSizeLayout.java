package de.lanteno.mediatool.navigator;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.ViewportLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewportSizeLayout extends ViewportLayout {
	private static Logger log = LoggerFactory.getLogger(ViewportSizeLayout.class);
	
	private ViewportMode mode;

	public ViewportSizeLayout(ViewportMode mode) {
		this.mode = mode;
	}
	
	/**
	 * Takes the preferred size computed by {@link ViewportLayout} and replaces
	 * its width or height, depending on the mode, by the size of the parent
	 * container.
	 */
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		// non-null by definition.
		Dimension size = super.preferredLayoutSize(parent);
		// The parent of the viewport, typically the scroll pane. Copying its width or height makes
		// the view track that size instead of scrolling along that axis.
		Container container = parent.getParent();
		// Without an enclosing container, the plain ViewportLayout size is returned.
		if (container != null) {
			Dimension containerSize = container.getSize();
			log.trace("comparing view port size {} to parent size {}", size, containerSize);
			// The mode must not be null: a switch on a null enum throws NullPointerException.
			switch (mode) {
			case WIDTH:
				size.width = containerSize.width;
				break;
			case HEIGHT:
				size.height = containerSize.height;
				break;
			}
		}
		return size;
	}

}
