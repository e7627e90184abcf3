/*
 * Menu action that asks the user to confirm and then removes every workspace-type provider from
 * the shared provider registry. The registry arrives by wiring, and the rule for what counts as a
 * workspace comes from WorkspaceTypePredicate.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.app.Wired;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ClearWorkspaceActionImpl extends AbstractAction implements
		ClearWorkspaceAction {

	@Wired
	ProviderRegistry workspaces;
	
	public ClearWorkspaceActionImpl() {
		super(Resources.getMessage("Navigator.Workspace.Actions.Clear"));
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {

		
		// Yes/no question parented on the window that fired the event; any answer other than Yes,
		// including closing the dialog, leaves the registry untouched.
		final int confirm =
		       OptionDialog.showConfirmTyped(EventWindows.windowFor(e),
		                                     Resources.getMessage("Navigator.Workspace.Clear.ConfirmDialog.Messages.ReallyRemove"),
		                                     Resources.getMessage("Navigator.Workspace.Clear.ConfirmDialog.Title"), 
		                                     JOptionPane.YES_NO_OPTION,
		                                     JOptionPane.QUESTION_MESSAGE);

			if (confirm == JOptionPane.YES_OPTION) {
				// Removes one provider per match, so a registry with three workspaces and two
				// other providers ends with only the two others.
				for (MediaProvider p : workspaces.filter(new WorkspaceTypePredicate())) {
					workspaces.remove(p);
				}
			}				
		}
}
