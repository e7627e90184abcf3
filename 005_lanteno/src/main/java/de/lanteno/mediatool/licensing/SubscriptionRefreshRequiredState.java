/*
 * Dialog page telling the user that their subscription must be refreshed before they continue. The
 * OK event always leads to SubscriptionLicenseState. canCancel decides whether the page offers Try
 * again and Cancel or only Quit. needsRepaint builds the headline and text, plus a days-left line
 * when cancelling is allowed and the license has not been expired for a full day.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.UI;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SubscriptionRefreshRequiredState<C extends LicenseDialog<C>> extends DefaultState<C> {

    static final String NAME = SubscriptionRefreshRequiredState.class.getSimpleName();

    private final boolean canCancel;

    SubscriptionRefreshRequiredState(
            final @Nonnull String errorState,
            final boolean canCancel) {
        super(NAME, errorState);
        this.canCancel = canCancel;

        addTransition(AnalyticsDialog.okKey, SubscriptionLicenseState.NAME);
        // Without cancel, the secondary button leads to LicenseActivatedState, and the secondary button
        // reads Quit.
        if (!canCancel) {
            addTransition(LicenseDialog.secondaryLeftButtonTransition, LicenseActivatedState.stateName);
        }
    }

    @Override
    public void onEnter(final StateMachine<C> context, final State<C> previous) {
        final LicenseDialog<C> dialog = context.getComponent();
        dialog.hideNextButton();

        // With canCancel both choices appear; otherwise only the secondary button is shown,
        // labelled Quit, and the screen is tracked under the Try again text.
        if (canCancel) {
            dialog.showDualChoice(
                    Resources.getText("LicenseDialog.Buttons.TryAgain"),
                    Resources.getText("Actions.Cancel"));
        } else {
            dialog.trackScreen(Resources.getText("LicenseDialog.Buttons.TryAgain"));
            dialog.showSecondaryButton(Resources.getText("WelcomeDialog.Buttons.Quit"));
        }
    }

    @Override
    public boolean needsRepaint(final StateMachine<C> context) {
        final JPanel panel = context.getComponent().prepareContent();

        final JLabel headlineLabel = new JLabel(UI.toWrappedHtml(Resources.getText("LicenseDialog.SubscriptionRefreshRequired.Headline"), LayoutConstants.spanWidth(6)));
        headlineLabel.setFont(ButtonFonts.HEADLINE);
        panel.add(headlineLabel, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);

        // toDays truncates toward zero, so an expiry 36 hours ahead gives 1 and one 12 hours past
        // still gives 0. Only an expiry at least a full day gone makes the value negative.
        final long daysLeft = Duration.between(ZonedDateTime.now(), context.getComponent().getCurrentLicense().getExpires().atZone(ZoneId.systemDefault())).toDays();
        final boolean remainingLabel = canCancel && daysLeft >= 0;

        final JLabel text = new JLabel(UI.toWrappedHtml(Resources.getText("LicenseDialog.SubscriptionRefreshRequired.Text"), LayoutConstants.spanWidth(7)));
        final String teamLabel = "newline, skip 3, span, ay top, gapbottom " + LicenseDialog.smallGap;
        // Exactly one label gets pushy: the main text when no days-left line follows, otherwise
        // that line, so the extra vertical space always sits below the last row.
        panel.add(text, remainingLabel ? teamLabel : (teamLabel + ", pushy"));

        if (remainingLabel) {
            final JLabel remaining = new JLabel(
                    UI.toWrappedHtml(Resources.formatText("LicenseDialog.SubscriptionRefreshRequired.Remaining", daysLeft),
                            LayoutConstants.spanWidth(7)));
            remaining.setForeground(Theme.GRAY_160);
            panel.add(remaining,
                    "newline, skip 3, span, ay top, pushy, gapbottom " + LicenseDialog.smallGap);

        }

        return true;
    }
}
