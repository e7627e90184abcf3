/*
 * Keeps a LUT menu entry's kind, category and option in AbstractLutAction, while clicks go to the
 * owning SetLutAction, which reads that state back through this object.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutKind;
import de.lanteno.mediatool.lutmenu.AbstractLutAction;

import java.awt.event.ActionEvent;

class LutActionProxy extends AbstractLutAction {
	final SetLutAction owner;

	LutActionProxy(SetLutAction owner,
			LutKind kind, LutCategory value, Lut option) {
		super(kind, value, option);
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// All metadata writing happens in the owner; this proxy only carries state.
		owner.actionPerformed(e);
	}
}
