/*
 * Named icon sizes, each stored with width 0 and a height. getEffectiveSize therefore returns the
 * height, e.g. 16 for REGULAR, while toDimension keeps the raw width of 0.
 */
package de.lanteno.swing;

import java.awt.Dimension;

public enum IconSize {

	X_SMALL(0, 11),
	SMALL(0, 13),
	REGULAR(0, 16),
	LARGE(0, 19),
	XXX_LARGE(0, 80),
	NATURAL(0, 0);
	
	final int width;
	final int height;

	private IconSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getEffectiveSize() {
		if (width == 0) {
			return height;
		}
		return width;
	}
	
	public Dimension toDimension() {
		return new Dimension(width, height);
	}
}
