/*
 * Toggle action for one stored LUT import preference per lutType. It starts in the saved state,
 * and each flip saves the new state and asks the sync service to refresh that type. Both its label
 * key and its preference key come from lutType.
 */
package de.lanteno.mediatool.preferences;

import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lutmenu.LutSyncService;
import de.lanteno.mediatool.lutmenu.NleApp;
import de.lanteno.ui.actions.ToggleAction;

import java.awt.event.ActionEvent;

class LutImportAction extends ToggleAction {
    private final DataStore library;
    private final LutSyncService selection;
    private final NleApp lutType;

    LutImportAction(DataStore library, LutSyncService selection, NleApp lutType) {
        super(Resources.getString("PreferencesDialog.Tabs.General.Labels.Luts.Import." + lutType.name()));
        this.library = library;
        this.selection = selection;
        this.lutType = lutType;
        // The toggle starts in its stored state so it matches the saved preference.
        boolean enabled = library.getBoolean(lutType.getPreferenceKey());
        setSelected(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The new state is saved before the refresh of that type is requested.
        boolean selected = isSelected();
        library.putBoolean(lutType.getPreferenceKey(), selected);
        selection.refresh(lutType);
    }

}
