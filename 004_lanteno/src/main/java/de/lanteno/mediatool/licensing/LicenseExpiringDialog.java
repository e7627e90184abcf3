/*
 * Terminal state of the will-expire flow that rebuilds the dialog content each time needsRepaint
 * is called. It shows a headline and the number of whole days until the current license expires.
 * It adds an optional buy-permanent-license button leading to OpenLinkState, then a muted help
 * text. For licenses with a version above zero it also adds a refresh button leading to
 * ReactivationDialog. The only state it keeps is the store flag, read at construction.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.DefaultState;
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

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LicenseExpiringDialog<C extends LicenseDialog<C>> extends DefaultState<C> {

	static final String NAME = LicenseExpiringDialog.class.getSimpleName();

	private final boolean hasStore;

	LicenseExpiringDialog() {
		super(NAME, "Welcome Dialog - License Expired");
		setTerminal(true);
		hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
	}

	@Override
	public void onEnter(@Nonnull StateMachine<C> holder, @Nullable State<C> previousState) {
		C licenseDialog = holder.getComponent();
		// Entering only reports the screen through trackScreen, passing the localized Close label;
		// all layout happens in needsRepaint.
		licenseDialog.trackScreen(Resources.getText("Actions.Close"));
	}
	
	@Override
	public boolean needsRepaint(@Nonnull StateMachine<C> holder) {
		// prepareContent supplies the panel to fill; after filling it, the method always returns
		// true.
		JPanel form = holder.getComponent().prepareContent();
		JLabel headline = new JLabel("<html>" + Resources.getText("LicenseWillExpireDialog.Main.Headline") + "</html>");
		headline.setFont(ThemeConstants.FONT_LARGE);
		form.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);
		// Duration.toDays truncates, so an expiry 2 days 23 hours away shows 2, and a passed
		// expiry gives zero or a negative count; the current license must be non-null at this
		// point.
		long daysUntilExpiration = Duration.between(ZonedDateTime.now(), holder.getComponent().getCurrentLicense().getExpires().atZone(ZoneId.systemDefault())).toDays();
		JLabel text = new JLabel(UI.toWrappedHtml(Resources.formatText("LicenseWillExpireDialog.Main.Text", daysUntilExpiration), LayoutConstants.spanWidth(7)));
		form.add(text, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

		if (hasStore) {
			JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.BuyPermanentLicense")));
			StyleClasses.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
			buyButton.addActionListener(e -> holder.transitionTo(OpenLinkState.stateId));
			form.add(buyButton, "newline, skip 3, span, split");
		}

		JLabel helpText = new JLabel(UI.toWrappedHtml(Resources.getText("LicenseWillExpireDialog.Main.HelpText"), LayoutConstants.spanWidth(7)));
		helpText.setForeground(ThemeConstants.MID_GRAY);
		// The scaled 30-pixel top gap separates the help text from the rows above it.
		form.add(helpText, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap + ", gaptop " + DpiScaler.scale(30));

		License lastLicense = holder.getComponent().getCurrentLicense();

		// RELOAD button
		if(lastLicense != null && lastLicense.getVersion() > 0) {
			JButton reloadButton = new JButton(Resources.getText("LicenseDialog.Buttons.Refresh"), SwingResources.getIcon(IconName.RELOAD.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
			StyleClasses.addStyleClasses(reloadButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			reloadButton.addActionListener(e -> holder.transitionTo(ReactivationDialog.TAG));
			// Unlike the expired and invalid-version states, the refresh button here always starts
			// its own row, because the help text sits between it and the buy button.
			String constraints = "newline, skip 3, span, pushy, ay top";
			form.add(reloadButton, constraints);
		}
		return true;
	}
}
