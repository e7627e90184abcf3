/*
 * A drag gesture recognizer that watches no input itself; callers raise a gesture by hand through
 * fireGesture.
 */
package de.lanteno.mediatool.dnd;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class SyntheticDragRecognizer extends DragGestureRecognizer {

	public SyntheticDragRecognizer(DragGestureListener dgl) {
		// Starts with no component and ACTION_NONE; fireGesture sets both before notifying the
		// listener.
		super(DragSource.getDefaultDragSource(), null, DnDConstants.ACTION_NONE, dgl);
	}

	public void fireGesture(JComponent component, MouseEvent event, int allowedActions, int antecedentAction) {
		this.setComponent(component);
		this.setSourceActions(allowedActions);
		this.appendEvent(event);
		fireDragGestureRecognized(antecedentAction, event.getPoint());
	}

	/**
	 * No listeners are registered, since gestures arrive only through fireGesture.
	 */
	@Override
	protected void registerListeners() { /*nothing*/ }

	@Override
	protected void unregisterListeners() { /*nothing*/ }
}
