/*
 * Swing action over a selection of regular files that opens the modal preanalyze dialog, with OK
 * and Cancel buttons, over the window of the triggering event.
 */
package de.lanteno.mediatool.preanalyze;

import javax.annotation.Nullable;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.content.RegularFile;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.support.Inject;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreanalyzeActionImpl extends AbstractSelectionAction<RegularFile>
		implements PreanalyzeAction {

	@Inject
	MediaCache analyzer;
	
	Logger logger = LoggerFactory.getLogger(PreanalyzeAction.class.getName());
	
	public PreanalyzeActionImpl(
			@Nullable @DeprecatedMarker String shortDescription) {
		// Without a description, the localized Browser.Actions.Preanalyze text labels the action.
		super(shortDescription != null ? shortDescription : Resources
				.getString("Browser.Actions.Preanalyze"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The window found from the event serves both as the dialog's parent and as the window
		// passed last to PreanalyzeDialog.
		final Window eventWindow = SwingEvents.findWindow(e);
		
		new PreanalyzeDialog(
				this,
				SwingEvents.findWindow(e), 
				Resources.getString("PreanalyzeDialog.Title"),
				Dialog.ModalityType.APPLICATION_MODAL,
				new DialogOption[] { DialogOption.OK_BUTTON,
						DialogOption.CANCEL_BUTTON },
				eventWindow
			).showAndGetResult();
	}
}
