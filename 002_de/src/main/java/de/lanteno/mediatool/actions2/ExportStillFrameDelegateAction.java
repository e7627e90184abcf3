/*
 * Forwards the event to the action registered in the controller's action map under the
 * export-still-frame label, so the toolbar reuses that action.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExportStillFrameDelegateAction extends AbstractAction {
    final PlayerToolbar owner;

    ExportStillFrameDelegateAction(PlayerToolbar owner0, String name) {
        super(name);
        owner = owner0;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.controller.getActionMap().get(PlayerActionType.EXPORT_STILL_FRAME.getLabel()).actionPerformed(evt);
    }
}
