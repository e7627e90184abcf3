/*
 * Applies the edited preset. When the original is active, the preset is stored with the
 * sourcesChanged flag and the dialog's preset, list and save button are refreshed; otherwise it is
 * marked active and the save dialog is opened.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplyAction extends AbstractAction {

    final TranscodingDialog owner;

    ApplyAction(TranscodingDialog owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (owner.originalPreset.isActive()) {
            owner.presetStore.save(owner.preset, owner.sourcesChanged);
            owner.resetPreset();
            owner.refreshPresetList();
            owner.updateSaveEnabled();
        } else {
            owner.preset.setActive(true);
            owner.createSavePresetDialog();
        }
    }
}
