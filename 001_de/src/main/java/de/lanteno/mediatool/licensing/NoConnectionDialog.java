/*
 * Page shown when a license server request fails, offering Try Again, a second choice and a link
 * to legacy-code entry. It shows the failure text and the machine's UDID label. The OK target is
 * chosen on each entry. If the previous state is a LicenseKeySource, OK goes to the name its
 * getLicenseKey returns; otherwise it goes to fallbackTitle.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Displays error on server connection failure and asks user to retry.
 */
class NoConnectionDialog<C extends LicenseDialog<C>> extends DefaultState<C>
{
    /**
     * Shared state name; ReactivationDialog transitions here by it.
     */
    static String TAG = NoConnectionDialog.class.getSimpleName();

    /**
     * Used as a state name: the OK target when the previous state is not a LicenseKeySource.
     */
    @Nonnull
    private final String fallbackTitle;

    /**
     * Label of the second button shown beside Try Again.
     */
    @Nullable
    private final String retryTitle;

    NoConnectionDialog(@Nonnull final String fallbackTitle, @Nonnull final String retryTitle, @Nonnull final String title)
    {
        super(TAG, title);
        this.fallbackTitle = fallbackTitle;
        this.retryTitle = retryTitle;
        // Initial OK target; onEnter sets it again on every entry based on the previous state.
        addTransition(AnalyticsDialog.okKey, fallbackTitle);
    }

    @Override public void onEnter(StateMachine<C> machine, State<C> previous) {
        // Checked on each entry because the state whose request failed may differ from time to
        // time.
        if(previous instanceof LicenseKeySource) {
            // redo registration
            addTransition(AnalyticsDialog.okKey, ((LicenseKeySource)previous).getLicenseKey());
        } else {
            addTransition(AnalyticsDialog.okKey, fallbackTitle);
        }
        // Try Again is the first choice; retryTitle labels the second.
        machine.getComponent().showDualChoice(Resources.getText("LicenseDialog.Buttons.TryAgain"), retryTitle);
    }

    @Override
    public boolean needsRepaint(StateMachine<C> machine)
    {
        C d = machine.getComponent();
        JPanel panel = d.prepareContent();

        LinkPanels.addDescription(
                panel,
                Resources.getText("LicenseDialog.NoConnection.Headline"),
                Resources.getText("LicenseDialog.NoConnection.Text"),
                false);
        // Adds the machine identifier label below the description.
        d.addUdidLabel();

        JButton linkButton = new JButton(
                Resources.getText("LicenseDialog.RegisterForm.LegacyCode"),
                SwingResources.getIcon(
                        IconName.ARROW_RIGHT_CIRCLE.onHoverStart(),
                        Size.REGULAR,
                        ThemeConstants.LIGHT_GRAY));
        linkButton.setFocusable(false);
        StyleClasses.addStyleClasses(linkButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        // Goes straight to the legacy license page without a registered transition.
        linkButton.addActionListener(event -> machine.transitionTo(LegacyLicensePage.NAME));
        // Placed on a new row after three skipped cells, taking the remaining vertical space, with
        // a 20-pixel top gap scaled for DPI.
        panel.add(linkButton, "newline, skip 3, span 6, pushy, ay top, gaptop " + DpiScaler.scale(20));

        return true;
    }
}
