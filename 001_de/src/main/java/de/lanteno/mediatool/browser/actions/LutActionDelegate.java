/*
 * Holds a LUT action's category, preset and option through LutOptionAction. Any action event is
 * forwarded to the owning LutAction, so the metadata writing stays in that class.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.mediatool.lut.LutOptionAction;

import java.awt.event.ActionEvent;

class LutActionDelegate extends LutOptionAction {

    final LutAction owner;

    LutActionDelegate(LutAction owner, LutCategory category, LutItem preset, LutOption lutOption) {
        super(category, preset, lutOption);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.actionPerformed(e);
    }
}
