/*
 * Menu action that opens the metadata presets dialog for the window of the triggering event. The
 * injected factory's create() returns an object that takes that window, builds the dialog with a
 * second create() and shows it.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.ExportRequestFactory;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class ManageMetaDataPresetsAction extends BaseAction {

    private final ExportRequestFactory presetManager;

    @Inject
    public ManageMetaDataPresetsAction(final ExportRequestFactory manager) {
        super(Resources.getText("Menus.Metadata.ManageMetaDataPresets"));
        this.presetManager = manager;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        presetManager.create().setWindow(EventWindows.windowOf(e)).create().showDialog();
    }
}
