/*
 * Pushes the slider's current value into the paired int field each time the slider changes.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class IntSliderChangeListener implements ChangeListener {

	final IntSlider owner;

	IntSliderChangeListener(IntSlider owner) {
		this.owner = owner;
	}

	@Override
    public void stateChanged(ChangeEvent e) {
		int v = owner.slider.getValue();
		// The shared updating flag stops the field's resulting property change from writing back
		// to the slider; finally clears it even if setValue throws.
		if (!owner.updating) {
			try {
				owner.updating = true;
				owner.field.setValue(v);
			} finally {
				owner.updating = false;
			}
		}
    }

}
