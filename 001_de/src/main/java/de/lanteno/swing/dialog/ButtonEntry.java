/*
 * One extra button-row component, with its LEFT or RIGHT placement and an optional callback that
 * adjusts its layout constraint.
 */
package de.lanteno.swing.dialog;

import java.util.function.Consumer;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

class ButtonEntry {

	JComponent component;
	ButtonPosition position;
	Consumer<CC> layout;

	ButtonEntry(JComponent component, ButtonPosition position, Consumer<CC> layout) {
		this.component = component;
		this.position = position;
		this.layout = layout;
	}

}
