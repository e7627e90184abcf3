/*
 * Welcome-dialog state for an expired trial, built on WelcomeSerialNumberState so that its
 * serial-number form is kept. enter sets the window title and runs the base entry. Unless the
 * state is entered from SerialNumberSubmitState, enter also requests a re-trial using the dialog's
 * hardware data, the product id and the configured serial number. populateForm adds a headline and
 * an explanatory text. When the hasStore flag is set, it also adds a buy button that moves to
 * BrowseLinkState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.plaf.dark.UI;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import de.lanteno.datastore.DataStore;
import de.lanteno.app.core.ActionRegistry;
import de.lanteno.app.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.state.State;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;

public class TrialExpiredState extends WelcomeSerialNumberState<WelcomeDialog>
{

    static final String NAME = TrialExpiredState.class.getSimpleName();
    private final ActionRegistry licenseService;
    private final LicenseService licenseStore;
    private final String serialNumber;
    private final boolean hasStore;

    TrialExpiredState(Supplier<License> licenseSupplier,
                      DataStore prefs,
                      ActionRegistry licenseService,
                      LicenseService licenseStore,
                      String serialNumber)
    {
        super(NAME, "Welcome Dialog - Trial Expired", licenseSupplier, prefs);
        this.licenseService = licenseService;
        this.licenseStore = licenseStore;
        this.serialNumber = serialNumber;
        // Read once at construction; it only decides whether populateForm adds the buy button.
        this.hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
        setPersistent(true);
    }

    @Override
    public void enter(StateContext<WelcomeDialog> context,
                      State<WelcomeDialog> previousState)
    {
        WelcomeDialog dialog = context.getDialog();
        // set the frame title
        dialog.setTitle(Resources.getString("WelcomeDialog.TrialExpired.Title"));
        super.enter(context, previousState);
        // SerialNumberSubmitState sends the user back to the state they came from after an input
        // error or a disallowed trial, so the re-trial request is skipped then. It is made on
        // every other entry.
        if (!(previousState instanceof SerialNumberSubmitState))
        {
            // The final argument is passed as false; the license store and serial number go along
            // with the hardware id, model, hostname and product id.
            WelcomeDialog.requestReTrial(context,
                    dialog.getHardwareId(), dialog.getHardwareModel(),
                    dialog.getHostname(), licenseService.getProductId(),
                    serialNumber, licenseStore,
                    false);
        }
    }

    @Override
    protected void populateForm(@Nonnull StateContext<WelcomeDialog> context, @Nonnull JPanel panel)
    {
        // The headline and body are wrapped as HTML limited to seven column widths.
        JLabel l = new JLabel(UI.toHtmlWithWidth(Resources.getString("WelcomeDialog.TrialExpired.Headline"),
                LayoutConstants.columnWidth(7)));
        l.setFont(ThemeConstants.HEADLINE_FONT);
        panel.add(l, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(new JLabel(UI.toHtmlWithWidth(Resources.getString("WelcomeDialog.TrialExpired.Text"),
                LayoutConstants.columnWidth(7))), "newline, skip 3, span, gapbottom " + DpiScaler.scale(4));
        if (hasStore)
        {
            final JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.BuyLicense")));
            StyleClasses.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            // Unlike the active-trial state, this buy button reaches the store through a state
            // transition instead of opening the browser here.
            buyButton.addActionListener(e -> context.transitionTo(BrowseLinkState.STATE_NAME));
            panel.add(buyButton, "newline, skip 3, span, split");
        }
    }
}
