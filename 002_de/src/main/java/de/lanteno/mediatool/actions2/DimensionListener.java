/*
 * Callback that receives a component's old and new size on a resize.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Dimension;

public interface DimensionListener {

	public void onResize(Dimension oldSize, Dimension newSize);
	
}
