package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogEvents;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.FontSizes;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.UI;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SubscriptionRefreshRequiredState<C extends LicenseDialog3<C>> extends DefaultState<C> {

    static final String NAME = SubscriptionRefreshRequiredState.class.getSimpleName();

    private final boolean canCancel;

    SubscriptionRefreshRequiredState(
            final @Nonnull String errorState,
            final boolean canCancel) {
        super(NAME, errorState);
        this.canCancel = canCancel;

        addTransition(DialogEvents.NEXT, SubscriptionLicenseState.NAME);
        // Without cancel, the cancel event leads to LicenseInfoState, and the secondary button
        // reads Quit.
        if (!canCancel) {
            addTransition(LicenseDialog3.CANCEL_EVENT, LicenseInfoState.simpleName);
        }
    }

    @Override
    public void onEnter(final StateMachine<C> context, final State<C> previous) {
        final LicenseDialog3<C> dialog = context.getComponent();
        dialog.setNextVisible(false);

        // With cancel allowed, the button texts are set as a Try Again/Cancel pair. Otherwise
        // primary and secondary are set one by one.
        if (canCancel) {
            dialog.setButtonTexts(
                    Resources.getText("LicenseDialog.Buttons.TryAgain"),
                    Resources.getText("Actions.Cancel"));
        } else {
            dialog.setPrimaryText(Resources.getText("LicenseDialog.Buttons.TryAgain"));
            dialog.setSecondaryText(Resources.getText("WelcomeDialog.Buttons.Quit"));
        }
    }

    @Override
    public boolean layoutPanel(final StateMachine<C> context) {
        final JPanel panel = context.getComponent().getContentPanel();

        final JLabel headlineLabel = new JLabel(UI.styled(Resources.getText("LicenseDialog.SubscriptionRefreshRequired.Headline")));
        headlineLabel.setFont(ButtonFonts.HEADLINE);
        panel.add(headlineLabel, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog3.GAP_LARGE);

        // Days until expiry in the local zone. toDays truncates toward zero: 36 hours left gives
        // 1, and 20 hours past expiry gives 0.
        final long daysLeft = Duration.between(ZonedDateTime.now(), context.getComponent().getLicense().getExpiryDate().atZone(ZoneId.systemDefault())).toDays();
        // The remaining-days line only appears when cancel is allowed and the count is not
        // negative.
        final boolean remainingLabel = canCancel && daysLeft >= 0;

        final JLabel text = new JLabel(UI.styled(Resources.getText("LicenseDialog.SubscriptionRefreshRequired.Text"), FontSizes.ofSize(7)));
        final String teamLabel = "newline, skip 3, span, ay top, gapbottom " + LicenseDialog3.GAP_SMALL;
        // pushy goes on whichever label comes last, keeping the content at the top.
        panel.add(text, remainingLabel ? teamLabel : (teamLabel + ", pushy"));

        if (remainingLabel) {
            panel.add(new JLabel(
                            UI.styled(Resources.formatText("LicenseDialog.SubscriptionRefreshRequired.Remaining", daysLeft),
                                    Theme.GRAY_160,
                                    FontSizes.ofSize(7))),
                    "newline, skip 3, span, ay top, pushy, gapbottom " + LicenseDialog3.GAP_SMALL);

        }

        return true;
    }
}
