/*
 * Turns raw enter and exit events into one onEnter and one onExit per hover, which subclasses
 * override.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public abstract class HoverAdapter extends MouseAdapter {

	private final Component component;
	private boolean inside;

	public HoverAdapter(Component component) {
		this.component = component;
		inside = false;
	}

	public void onEnter(MouseEvent e) {}
	public void onExit(MouseEvent e) {}

	@Override
	public final void mouseEntered(MouseEvent e) {
		if (!inside) {
			inside = true;
			onEnter(e);
		}
	}

	@Override
	public final void mouseExited(MouseEvent e) {
		// An exit whose point still lies inside the component, in its coordinates, comes from
		// moving onto a child and is ignored.
		if (!component.contains(
				SwingUtilities.convertPoint(
				e.getComponent(), e.getPoint(),
				component
		))) {
			if (inside) {
				inside = false;
				onExit(e);
			}
		}
	}
}
