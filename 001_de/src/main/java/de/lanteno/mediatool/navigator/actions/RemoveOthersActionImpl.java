/*
 * After the user confirms, removes from the index each workspace-group volume that does not equal
 * the injected item. Volumes of other groups are kept.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.inject.Primary;
import de.lanteno.inject.Secondary;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class RemoveOthersActionImpl extends AbstractAction implements
		RemoveOthersAction {

	@Primary
	private IndexControl workspace;

	@Secondary
	private VolumeProvider item;

	public RemoveOthersActionImpl() {
		super(Resources.getText("Navigator.Actions.RemoveOthersFromView"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Matches every volume not equal to item. Below it is combined with VolumeKind.WORKSPACE,
		// which is used directly as a predicate.
		Predicate<VolumeProvider> matcher = Predicates.not(Predicates.equalTo(item));

		if (JOptionPane
				.showConfirmDialog(
						EventWindows.windowOf(e),
						Resources
								.formatText(
										"Navigator.Workspace.Clear.ConfirmDialog.Messages.ReallyRemoveOthers",
										item.getName()),
						Resources.getText("Navigator.Workspace.Clear.ConfirmDialog.Title"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		// Example: with workspace volumes A, B and C and item B, toRemove holds A and C, while B
		// and any volume outside the workspace group are kept.
		Collection<VolumeProvider> toRemove = workspace.findVolumes(Predicates
				.and(matcher, VolumeKind.WORKSPACE));
		for (VolumeProvider v : toRemove) {
			workspace.removeVolume(v);
		}
	}
}
