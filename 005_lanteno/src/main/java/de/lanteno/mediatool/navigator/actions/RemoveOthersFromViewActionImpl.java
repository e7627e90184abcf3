/*
 * Action that, after the user confirms, removes every workspace-type provider except the injected
 * one from the registry. It combines an inequality predicate with the workspace type predicate and
 * removes each match one by one.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.app.Injected;
import de.lanteno.app.Wired;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MediaProviderType;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Removes all other workspaces from the view.
 */
public class RemoveOthersFromViewActionImpl extends AbstractAction 
implements RemoveOthersFromViewAction {

	@Wired
	private ProviderRegistry workspaces;

	@Injected
	private MediaProvider workspace;
	
	public RemoveOthersFromViewActionImpl() {
		super(Resources.getText("Navigator.Actions.RemoveOthersFromView"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Equality here is the provider's equals, so any provider equal to the injected one is
		// also kept.
		final Predicate<MediaProvider> delegate = Predicates.not(Predicates.equalTo(workspace));

		// The confirmation text is formatted with the kept workspace's display name; only Yes
		// proceeds.
		final int confirm =
		       OptionDialog.showConfirmTyped(EventWindows.windowFor(e),
		            Resources.formatText("Navigator.Workspace.Clear.ConfirmDialog.Messages.ReallyRemoveOthers", workspace.getDisplayName()),

		                                     
		                                     Resources.getText("Navigator.Workspace.Clear.ConfirmDialog.Title"), 
		                                     JOptionPane.YES_NO_OPTION,
		                                     JOptionPane.QUESTION_MESSAGE);

			if (confirm == JOptionPane.YES_OPTION) {

				// For workspaces A, B and C with B injected, the filter yields A and C, while
				// providers that are not workspaces are never matched.
				final Predicate<MediaProvider> predicate = Predicates.and(delegate, MediaProviderType.WORKSPACE);
				
				for (MediaProvider p : workspaces.filter(predicate)) {
					workspaces.remove(p);
				}
			}
		}
}
