/*
 * Welcome-dialog state shown while a trial is running. enter configures the buttons, and the left
 * button, labelled Register, leads to serial-number entry. buildPanel reads the license from the
 * supplier on each build and computes the days remaining and the total trial length in whole days.
 * It shows them as text and as a progress bar. When the hasStore resource flag is set, a buy
 * button follows that opens the store page; premium trials also get a feature note and link.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.mediatool.menu.BrowseLinkAction;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Icons;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Cursor;
import java.awt.Desktop;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.state.AbstractState;
import de.lanteno.license.License;

public class TrialActiveState extends AbstractState<WelcomeDialog>
{

    static final String NAME = TrialActiveState.class.getSimpleName();

    private static final Logger LOG = LoggerFactory.getLogger(TrialActiveState.class);
    private final Supplier<License> licenseSupplier;
    /**
     * Read once at construction; it decides whether the buy button is shown and how the label is
     * laid out.
     */
    private final boolean hasStore;

    TrialActiveState(Supplier<License> licenseSupplier)
    {
        super(NAME, "Welcome Dialog - Trial Active");
        this.licenseSupplier = licenseSupplier;
        setPersistent(true);
        this.hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
        // The left button, labelled Register in enter, moves to serial-number entry.
        addTransition(LicenseDialog.leftButtonTransition, SerialNumberState.STATE_NAME);
    }

    @Override
    public void enter(StateContext<WelcomeDialog> context, State<WelcomeDialog> previousState)
    {
        WelcomeDialog dialog = context.getDialog();
        dialog.setNextButtonText(Resources.getString("WelcomeDialog.Buttons.ContinueTrial"));
        dialog.showBackButton();
        dialog.showCancelButton();
        dialog.setLeftButtonText(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.Register")));
        dialog.refreshButtons();
    }

    @Override
    public boolean validate(StateContext<WelcomeDialog> context, State<WelcomeDialog> nextState)
    {
        // The state has no input to check; it returns false for every next state.
        return false;
    }

    @Override
    public boolean buildPanel(StateContext<WelcomeDialog> context)
    {
        JPanel panel = context.getDialog().getContentPanel();
        License license = licenseSupplier.get();
        // Without a license both instants become EPOCH, so both day counts below stay 0 and the
        // bar shows 0 of 0.
        Instant expiration = license != null ? license.getExpiresAt() : Instant.EPOCH;
        // The issue date serves as the trial start when computing the total length.
        Instant reminder = license != null ? license.getIssuedAt() : Instant.EPOCH;

        Instant now = Instant.now();
        long remainingDays = 0;
        if (expiration.isAfter(now))
        {
            // Whole hours are divided by 24 and rounded up, so a partial day counts as a full day:
            // 30 hours left gives 1.25, shown as 2. With under one hour left, toHours is 0 and the
            // count is 0.
            double days = Duration.between(now, expiration).toHours() / 24.0;
            remainingDays = (long) Math.ceil(days);
        }

        long duration = 0;
        if (reminder.isBefore(expiration))
        {
            double days = Duration.between(reminder, expiration).toHours() / 24.0;
            // The full length is rounded the same way: an issue date 336 hours before expiry gives
            // 14 days. An issue date at or after expiry leaves 0.
            duration = (long) Math.ceil(days);
        }

        LinkComponents.addDescription(panel, Resources.getString("WelcomeDialog.TrialActive.Headline"),
                Resources.formatText("WelcomeDialog.TrialActive.Text", remainingDays), false);

        // The maximum is the total length and the value is the days left, so the bar empties as
        // the trial runs; 5 of 14 fills it about a third.
        JProgressBar progressBar = new JProgressBar(0, (int) duration);
        progressBar.setValue((int) remainingDays);
        progressBar.setStringPainted(false);
        panel.add(progressBar, "newline, skip 3, span 6, growx, gapbottom " + DpiScaler.scale(5));
        JLabel label = new JLabel("<html>" + Resources.getString("WelcomeDialog.TrialActive.Text2") + "</html>");
        String constraints = "newline, skip 3, span 6, growx";
        // When neither a buy button nor a premium section follows, this label takes the spare
        // vertical space and aligns to the top; otherwise a later component does.
        if (!context.getDialog().isPremiumTrial() && !hasStore)
        {
            constraints += ", pushy, ay top";
        }
        panel.add(label, constraints);
        if (hasStore)
        {
            JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.BuyLicense")));
            StyleClasses.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            buyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            buyButton.addActionListener(event -> {
                // The license captured at build time is used; without one the click does nothing.
                if (license == null)
                {
                    return;
                }
                // The store address is derived from the license id.
                final String link = ServiceUrls.getInstance().getStoreUrl(license.getId().toString());
                try
                {
                    Desktop.getDesktop().browse(new URI(link));
                }
                catch (Exception e)
                {
                    // A malformed address or an unavailable browser only logs a warning.
                    LOG.warn("Could not open parse and open link {}", link);
                }
            });
            String constr = "newline, skip 3, span 6, pushy, ay top, gaptop " + DpiScaler.scale(5) + ", gapbottom " + DpiScaler.scale(20);
            if (!context.getDialog().isPremiumTrial())
            {
                constr += ", pushy, ay top";
            }
            panel.add(buyButton, constr);
        }

        // premium trials also get the feature details link
        if (context.getDialog().isPremiumTrial())
        {
            JLabel premium = new JLabel();
            premium.setText(Resources.getString("WelcomeDialog.TrialActive.Premium"));
            premium.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
            premium.setFont(ThemeConstants.SMALL_FONT);
            panel.add(premium, "newline, skip 3, span, gaptop " + DpiScaler.scale(1));
            JButton aboutPlusButton = new JButton(new BrowseLinkAction(ServiceUrls.getInstance().getFeaturesUrl(),
                    Resources.getString("WelcomeDialog.TrialActive.FeatureLink"),
                    SwingResources.getIcon(Icons.ARROW_RIGHT_CIRCLE.getGlyph(), IconStyle.REGULAR, ThemeConstants.LIGHT_GRAY)));
            aboutPlusButton.setFocusable(false);
            StyleClasses.addStyleClasses(aboutPlusButton, StyleClass.NAKED, StyleClass.EMPHASIZED, StyleClass.BUTTON_NO_INSETS);
            panel.add(aboutPlusButton, "newline, skip 3, span, pushy, ay top, gapbottom " + DpiScaler.scale(20));
        }
        return true;
    }

}
