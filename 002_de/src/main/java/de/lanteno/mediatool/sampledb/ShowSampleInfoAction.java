/*
 * Opens the sample info dialog for the current file selection, owned by the window the triggering
 * event came from.
 */
package de.lanteno.mediatool.sampledb;

import de.lanteno.content.RegularFile;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowSampleInfoAction extends AbstractAction implements SampleInfoAction {

	@DeprecatedMarker
	private Selectable<RegularFile> selection;

	@DeprecatedMarker
	private SwingApplication context;

	public ShowSampleInfoAction(@Injected FeatureToggles toggles) {
		super("Sample Info");
		// The action starts enabled only when feature toggle 2 is on.
		setEnabled(toggles.isEnabled(2L));
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// The returned value is ignored, since the dialog's own OK handling does the saving.
		new SampleInfoDialog(context, SwingEvents.findWindow(ev), selection.selection()).showAndGetValue();
	}

}
