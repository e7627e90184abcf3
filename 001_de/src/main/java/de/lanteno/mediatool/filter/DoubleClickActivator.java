/*
 * Mouse handler that runs an action on a left-button double click, but only while the action is
 * enabled.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.listener.AbstractMouseHandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DoubleClickActivator extends AbstractMouseHandler {
	final BaseAction action;
	final AVMetaDataPanel owner; 
	
	DoubleClickActivator(AVMetaDataPanel owner, BaseAction action) {
		this.owner = owner;
		this.action = action;
	}
	
    @Override
    public void mouseClicked(MouseEvent e) {
    	super.mouseClicked(e);
    	// Clicks already consumed, including by the superclass call, and clicks with other buttons
    	// are ignored.
    	if(e.isConsumed() || !SwingUtilities.isLeftMouseButton(e)) {
    		return;
    	}
    	// Any even click count fires. In a fast run of four clicks, the action runs at counts 2
    	// and 4.
    	if((e.getClickCount() % 2) == 0) {
			if(action.isEnabled()) {
				// The action gets a null event. The mouse event is consumed only when the action
				// actually ran.
				action.actionPerformed(null);
				e.consume();
			}
		}
    }
}
