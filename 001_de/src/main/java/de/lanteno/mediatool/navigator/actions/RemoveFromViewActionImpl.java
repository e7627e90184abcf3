/*
 * Removes the injected volume from the index without asking for confirmation. If that volume is
 * the home folder, it also records homeRemovedByUser as true in the settings.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class RemoveFromViewActionImpl extends AbstractAction implements
	RemoveFromViewAction {

    @Inject
    private IndexControl workspace;

    @Inject
    private VolumeProvider item;

    @Inject
    private CustomConfigLoader preferences;

    public RemoveFromViewActionImpl() {
	super(Resources.getText("Navigator.Actions.RemoveFromView"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	workspace.removeVolume(item);
	if (item.isHomeFolder()) {
	    // The flag is written after removal, so it is set only if removeVolume returned normally.
	    preferences.getSettings().putBoolean("homeRemovedByUser", true);
	}
    }

}
