/*
 * Terminal welcome-dialog state for a license that does not cover the running version; its layout
 * matches the expired-license state. On entry it sets its own title and delegates to
 * WelcomeSerialNumberState. populateForm shows a wrapped headline and a text formatted with a date
 * taken from the license supplier. It adds an optional buy-updates button leading to
 * OpenLinkState. When the current license has a version above zero, it also adds a refresh button
 * leading to ReactivationDialog.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.UI;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LicenseInvalidVersionDialog extends WelcomeSerialNumberState<WelcomeDialog> {

	static final String NAME = LicenseInvalidVersionDialog.class.getSimpleName();

	private final Supplier<License> invalidLicenseSupplier;
	private final boolean hasStore;

	LicenseInvalidVersionDialog(Supplier<License> licenseSupplier, DataStore hwInfo) {
		super(NAME, "Welcome Dialog - License Invalid for Version", licenseSupplier, hwInfo);
		// The same supplier also goes to the superclass; this copy is kept so that populateForm
		// can read the license while it builds the form.
		this.invalidLicenseSupplier = licenseSupplier;
		setTerminal(true);
		hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
	}

	@Override
	public void onEnter(@Nonnull StateMachine<WelcomeDialog> holder, @Nullable State<WelcomeDialog> previousState) {
		WelcomeDialog dialog = holder.getComponent();
		dialog.setTitle(Resources.getText("WelcomeDialog.LicenseInvalidForVersion.Title"));
		super.onEnter(holder, previousState);
	}
	
	@Override
	protected void populateForm(@Nonnull StateMachine<WelcomeDialog> holder, @Nonnull JPanel form) {
		JLabel headline = new JLabel(UI.toWrappedHtml(Resources.getText("WelcomeDialog.LicenseInvalidForVersion.Headline"), LayoutConstants.spanWidth(7)));
		headline.setFont(ThemeConstants.FONT_LARGE);
		form.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);
		// The supplier is queried each time the form is filled, so the date comes from the license
		// supplied at that moment, not at construction.
		JLabel text = new JLabel(UI.toWrappedHtml(Resources.formatText("WelcomeDialog.LicenseInvalidForVersion.Text", LicenseDates.toDate(invalidLicenseSupplier.get())), LayoutConstants.spanWidth(7)));
		form.add(text, "newline, skip 3, span, gapbottom " + DpiScaler.scale(4));

		if (hasStore) {
			JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.BuyUpdates")));
			StyleClasses.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
			buyButton.addActionListener(e -> holder.transitionTo(OpenLinkState.stateId));
			form.add(buyButton, "newline, skip 3, span, split, ay top, pushy");
		}

		// The refresh button is added only when getCurrentLicense is non-null and has a version
		// above zero.
		License lastLicense = holder.getComponent().getCurrentLicense();

		// RELOAD button
		if(lastLicense != null && lastLicense.getVersion() > 0) {
			JButton reloadButton = new JButton(Resources.getText("LicenseDialog.Buttons.Refresh"), SwingResources.getIcon(IconName.RELOAD.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
			StyleClasses.addStyleClasses(reloadButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			reloadButton.addActionListener(e -> holder.transitionTo(ReactivationDialog.TAG));
			// With a store, the refresh button joins the buy button's split row after a scaled
			// 15-pixel gap; without a store, it opens a new row with pushy and top alignment.
			String constraints = hasStore ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top";
			form.add(reloadButton, constraints);
		}
	}
}
