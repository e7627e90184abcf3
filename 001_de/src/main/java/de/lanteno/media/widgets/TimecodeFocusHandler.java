/*
 * Focus listener for a TimecodeField: gaining focus stores the current value as the fallback and
 * selects all text, and losing focus commits the text.
 */
package de.lanteno.media.widgets;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class TimecodeFocusHandler implements FocusListener{
	final TimecodeField owner;
	
	TimecodeFocusHandler(final TimecodeField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		TimecodeField.logger.debug("focus listener gained focus");
		owner.lastValid = owner.getValue();
		owner.selectAll();
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		TimecodeField.logger.debug("focus listener lost focus");
		owner.commit();
	}
}
