/*
 * Copies the paired int field's new value onto the slider when the field's value property changes.
 */
package de.lanteno.swing.autocomplete;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class IntSliderPropertyListener implements PropertyChangeListener {

	final IntSlider owner;

	IntSliderPropertyListener(IntSlider owner) {
		this.owner = owner;
	}

	@Override
    public void propertyChange(PropertyChangeEvent evt) {
    	// The shared updating flag blocks the echo: slider.setValue fires the change listener,
    	// which sees the flag and skips field.setValue. A null field value leaves the slider
    	// unchanged.
    	if (!owner.updating) {
    		try {
	    		owner.updating = true;
	    		Integer value = owner.field.getValue();
	    		if (value != null) {
	    			owner.slider.setValue(value);
	    		}
	    	} finally {
	    		owner.updating = false;
	    	}
    	}
    }

}
