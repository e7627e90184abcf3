/*
 * Menu action that opens the Try Premium dialog, owned by the window the triggering event came
 * from. The application, config loader and license manager arrive through injection. Each
 * invocation builds a new dialog from them, the current settings store and the trial serial
 * number.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.license.LicenseManager;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class TryPremiumAction extends BaseAction {
	private final SwingApplication application;
	private final CustomConfigLoader configLoader;
	private final LicenseManager licenseManager;

	@Inject
	public TryPremiumAction(final SwingApplication application, final CustomConfigLoader configLoader, final LicenseManager licenseManager) {
		super(Resources.getText("Menues.Main.TryPremium"));
		this.application = application;
		this.configLoader = configLoader;
		this.licenseManager = licenseManager;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Window window = EventWindows.getWindow(e);

		// The serial number is read from a resource key rather than from the loaded settings,
		// which serve as the dialog's trial-status store.
		TryPremiumDialog dialog = new TryPremiumDialog(window, application, licenseManager, configLoader.getSettings(), Resources.getString("de.lanteno.mediatool.trialSerialNumber"));
		dialog.showDialog();
	}
}
