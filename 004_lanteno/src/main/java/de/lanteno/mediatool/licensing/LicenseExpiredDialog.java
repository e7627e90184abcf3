/*
 * Terminal welcome-dialog state for an expired license; it reads the store flag once, when it is
 * constructed. On entry it sets its localized title, then hands the rest of entering to
 * WelcomeSerialNumberState. populateForm lays out a large headline and a wrapped explanation. It
 * then adds an optional buy button that moves to OpenLinkState and an optional refresh button that
 * moves to ReactivationDialog. Both buttons only request transitions on the state machine they are
 * given.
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

public class LicenseExpiredDialog extends WelcomeSerialNumberState<WelcomeDialog> {

	static final String NAME = LicenseExpiredDialog.class.getSimpleName();

	private final boolean hasStore;

	LicenseExpiredDialog(Supplier<License> licenseSupplier, DataStore hwInfo) {
		super(NAME, "Welcome Dialog - License Expired", licenseSupplier, hwInfo);
		setTerminal(true);
		// Read once per instance, so a later change to this resource does not change which buttons
		// appear.
		hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
	}

	@Override
	public void onEnter(@Nonnull StateMachine<WelcomeDialog> holder, @Nullable State<WelcomeDialog> previousState) {
		WelcomeDialog dialog = holder.getComponent();
		dialog.setTitle(Resources.getText("WelcomeDialog.LicenseExpired.Title"));
		super.onEnter(holder, previousState);
	}
	
	@Override
	protected void populateForm(@Nonnull StateMachine<WelcomeDialog> holder, @Nonnull JPanel form) {
		
		// Wrapping in <html> makes the JLabel render the text as HTML, so the headline can wrap
		// inside its span.
		JLabel headline = new JLabel("<html>" + Resources.getText("WelcomeDialog.LicenseExpired.Headline") + "</html>");
		headline.setFont(ThemeConstants.FONT_LARGE);
		form.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);
		JLabel text = new JLabel(UI.toWrappedHtml(Resources.getText("WelcomeDialog.LicenseExpired.Text"), LayoutConstants.spanWidth(7)));
		form.add(text, "newline, skip 3, span, gapbottom " + DpiScaler.scale(4));

		if (hasStore) {
			JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.BuyLicense")));
			StyleClasses.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
			buyButton.addActionListener(e -> holder.transitionTo(OpenLinkState.stateId));
			form.add(buyButton, "newline, skip 3, span, split, ay top, pushy");
		}

		// The refresh button appears only for a non-null current license whose version is above
		// zero; with version 0 or no license, the form ends after the buy button, if any.
		License lastLicense = holder.getComponent().getCurrentLicense();
		
		// RELOAD button
		if(lastLicense != null && lastLicense.getVersion() > 0) {
			JButton reloadButton = new JButton(Resources.getText("LicenseDialog.Buttons.Refresh"), SwingResources.getIcon(IconName.RELOAD.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
			StyleClasses.addStyleClasses(reloadButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			reloadButton.addActionListener(e -> holder.transitionTo(ReactivationDialog.TAG));
			// With a store, the buy button's split row is shared, and the refresh button sits
			// beside it after a DPI-scaled 15-pixel gap; without a store, it opens its own row and
			// takes the pushy and top alignment itself.
			String constraints = hasStore ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top";
			form.add(reloadButton, constraints);
		}
	}
}
