/*
 * Asks the user to confirm, then removes from the injected index each volume whose group is the
 * workspace kind. WorkspaceFilter selects those volumes.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.inject.Primary;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import de.lanteno.swing.EventWindows;

public class ClearWorkspaceActionImpl extends AbstractAction implements
	ClearWorkspaceAction {

    @Primary
    IndexControl workspace;

    public ClearWorkspaceActionImpl() {
	super(Resources.getText("Navigator.Workspace.Actions.Clear"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	// Any answer other than Yes, including closing the dialog, leaves the index untouched.
	if (JOptionPane.showConfirmDialog(EventWindows.windowOf(e),
		Resources.getText("Navigator.Workspace.Clear.ConfirmDialog.Messages.ReallyRemove"),
		Resources.getText("Navigator.Workspace.Clear.ConfirmDialog.Title"),
		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
	    return;
	}
	// The matching volumes are collected first, so removal starts only after findVolumes has
	// returned its collection.
	Collection<VolumeProvider> workspaceFolders = workspace.findVolumes(new WorkspaceFilter(this));
	for (VolumeProvider folder : workspaceFolders) {
	    workspace.removeVolume(folder);
	}
    }

}
