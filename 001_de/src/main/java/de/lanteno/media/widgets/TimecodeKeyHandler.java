/*
 * Key listener that commits a TimecodeField's text on Enter, then stores the resulting value as
 * the new fallback.
 */
package de.lanteno.media.widgets;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TimecodeKeyHandler extends KeyAdapter {

	final TimecodeField owner;
	
	TimecodeKeyHandler(TimecodeField owner) {
		this.owner = owner;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
			TimecodeField.logger.debug("enter pressed {}", e);
			boolean success = owner.commit();
			owner.lastValid = owner.getValue();
			// Enter is consumed only if the commit changed the text and the field has consumeEnter
			// set.
			if( success && owner.consumeEnter) {
				e.consume();
			}
		}
	}
}
