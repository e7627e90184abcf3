/*
 * Copies the rating shown in the owning field's widget into the field each time the widget fires.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RatingChangeListener implements ActionListener {

	final RatingField owner;

	RatingChangeListener(RatingField owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		owner.setValue(owner.editor.getRating());
	}

}
