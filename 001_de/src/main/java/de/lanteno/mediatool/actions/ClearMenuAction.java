/*
 * Menu action that triggers IndexControl.rescan and is enabled only while
 * IndexControl.getSettings() holds at least one entry. Its name is always the same localized text.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.DynamicAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

// not really bound to the selection
// but at least provides enabled/disabled
public class ClearMenuAction extends DynamicAction {

    private final IndexControl indexControl;

    @Inject
    public ClearMenuAction(IndexControl indexControl) {
        super(Resources.getText("Actions.ClearMenu.Mnemonic"));
        this.indexControl = indexControl;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.indexControl.rescan();
    }

    @Override
    protected boolean computeEnabled() {
        // An empty settings collection has size 0 and disables the action.
        return indexControl.getSettings().size() > 0;
    }

    @Override
    protected String computeName() {
        return Resources.getText("Actions.ClearMenu.Mnemonic");
    }

}
