/*
 * Action whose only effect is asking the owner to open its save-preset dialog; it changes no
 * preset state itself.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {

    final TranscodingDialog owner;

    CancelAction(TranscodingDialog owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.createSavePresetDialog();
    }
}
