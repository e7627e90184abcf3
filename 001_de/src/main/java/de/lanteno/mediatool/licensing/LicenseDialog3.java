/*
 * Page of the license dialog that shows the current license's details and offers refresh,
 * deactivate, register and premium or buy-updates actions. The constructor picks where the left
 * button leads, based on the license version read once. onEnter sets the buttons and, for
 * versioned licenses, starts an asynchronous serial number lookup. needsRepaint rebuilds the form
 * and keeps the serial label in a field. The lookup callback writes only to whatever label that
 * field holds when it completes, so it relies on needsRepaint having built the form by then.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureAccessChecker;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.StateMachine;

import java.awt.Cursor;
import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Page to show already registered user info and provide some
 * options.
 */
class LicenseDialog3 extends DefaultState<LicenseDialog2>
{
    /**
     * Simple class name, used as this state's name in the machine.
     */
    static final String TAG = LicenseDialog3.class.getSimpleName();

    /**
     * Queried again in onEnter and needsRepaint rather than cached, so each showing uses the
     * supplier's current license; the constructor's choice of transition uses the license as it
     * was at construction.
     */
    private final Supplier<License> licenseSupplier;
    /**
     * Label for the serial number or UID, replaced on every needsRepaint and filled by the lookup
     * started in onEnter; null until the first repaint.
     */
    private SelectableLabel serialField;

    LicenseDialog3(final Supplier<License> licenseSupplier)
    {
        super(TAG, "License Dialog");
        this.licenseSupplier = licenseSupplier;
        License license = licenseSupplier.get();
        // A version above zero sends the left button, labelled Refresh in onEnter, to the
        // reactivation state; version 0 or no license sends it to the registration form instead.
        if(license != null && license.getVersion() > 0) {
            addTransition(LicenseDialog.leftButtonTransition, ReactivationDialog.TAG);
        } else {
            addTransition(LicenseDialog.leftButtonTransition, RegistrationFormState.stateName);
        }
        // The secondary button always leads to deactivation, but onEnter shows it only for
        // versioned licenses.
        addTransition(LicenseDialog.secondaryLeftButtonTransition, DeactivateLicenseStep.NAME);
    }

    @Override
    public void onEnter(StateMachine<LicenseDialog2> machine, de.lanteno.ui.State<LicenseDialog2> previous)
    {
        LicenseDialog2 dialog = machine.getComponent();
        // Clears the previous page's buttons before this page sets its own.
        dialog.clearPreviousAndSecondary();
        dialog.showNextAndPrevious(Resources.getText("Actions.Close"));
        dialog.hideNextButton();

        License license = licenseSupplier.get();

        // Same version test as the constructor, so the visible buttons match the transitions
        // registered there as long as the version is unchanged.
        if(license != null && license.getVersion() > 0) {
            dialog.showSecondaryButton(Resources.getText("LicenseDialog.Buttons.Deactivate"));
            dialog.showPreviousButton(Resources.getText("LicenseDialog.Buttons.Refresh"));

            // Looks up the serial number for the license UID asynchronously; onEnter returns at
            // once and the label is filled when the response arrives.
            AsyncTasks.run(
            RestRequest.get(
                ServiceUrls.getInstance().serialNumberLookupUrl(license.getUid().toString()), SerialNumberLookupResponse.class)
                    .build()).thenAccept(result -> {
                // Any exception thrown in this callback, including one from requireValue, is
                // passed on to the exceptionally handler below.
                SerialNumberLookupResponse response = result.requireValue();
                // Null if needsRepaint has not run yet, and the text is then dropped; a null or
                // empty serial number falls back to showing the UID.
                if(serialField != null) {
                    if(!Strings.isNullOrEmpty(response.getSerialNumber())) {
                        serialField.setText(response.getSerialNumber());
                    } else {
                        serialField.setText(license.getUid().toString());
                    }
                }
            }).exceptionally(error -> {
                // On failure the UID is shown instead of the serial number; returning null
                // completes the chain normally.
                RestClient.logFailure(LicenseDialog2.LOG3, error);
                if(serialField != null) {
                    serialField.setText(license.getUid().toString());
                }
                return null;
            });
        } else {
            // Without a versioned license the left button offers registering a new one, with
            // ellipsified text, and Deactivate is hidden.
            dialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.RegisterNew")));
            dialog.hideSecondaryButton();
        }
    }

    @Override
    public boolean needsRepaint(StateMachine<LicenseDialog2> machine)
    {
        // Every repaint rebuilds the page content from the current license.
        JPanel panel = machine.getComponent().prepareContent();

        License license = licenseSupplier.get();

        // evaluate returns NO_LICENSE for a null license, so updatesExpired is false then.
        boolean updatesExpired = LicenseState.evaluate(license) == LicenseState.LICENSE_ACTIVE_UPDATES_EXPIRED;
        // Premium means the license carries the feature flag for the premium edition; false
        // without a license.
        boolean premium = license != null && license.hasFlag(FeatureAccessChecker.toLicenseFeature(Edition.PREMIUM_EDITION));

        // Whether a store is configured; only then is the buy-updates link added.
        boolean hasFmStore = Resources.getOptionalBoolean("de.lanteno.mediatool.hasStore");

        JLabel headlineLabel = new JLabel(Resources.getText("LicenseDialog.LicenseInfo.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_LARGE);
        // The headline skips three cells and gets a 10-pixel bottom gap scaled for screen DPI.
        panel.add(headlineLabel, "skip 3, span 8, growx, gapbottom " + DpiScaler.scale(10));

        // && binds tighter than ||, so this reads (updatesExpired and store) or (editions and not
        // premium). Example: updates active, editions present, not premium gives true, and the
        // trial button below takes the vertical slack.
        boolean skipButton = updatesExpired && hasFmStore || machine.getComponent().hasEditions() && !premium;

        // Without a license only the headline and, with editions, the trial button appear.
        if(license != null) {
            final FormBuilder form = new FormBuilder()
                    .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                    .withAutoFill(false)
                    .factory(Resources.getFactory());

            // display reactivation info
            if(license.getVersion() > 0) {

                // Versioned licenses list email before name; a null value skips its row.
                Optional.ofNullable(license.getEmail()).ifPresent(email -> form.row("LicenseDialog.LicenseInfo.Email",
                            new SelectableLabel(email), WidthSize.L));

                Optional.ofNullable(license.getName()).ifPresent(name -> form.row("LicenseDialog.LicenseInfo.Name",
                        new SelectableLabel(name), WidthSize.L));
            } else {
                // show legacy fields
                Optional.ofNullable(license.getName()).ifPresent(name -> form.row("LicenseDialog.LicenseInfo.Name.v0",
                        new SelectableLabel(name), WidthSize.L));

                // Legacy licenses use the .v0 label keys and put name before email.
                Optional.ofNullable(license.getEmail()).ifPresent(email -> form.row("LicenseDialog.LicenseInfo.Email.v0",
                        new SelectableLabel(email), WidthSize.L));
            }

            // A new label on every repaint, replacing the one an earlier lookup callback would
            // write to.
            serialField = new SelectableLabel();
            // Version 0 shows its UID directly because onEnter starts no lookup for it; versioned
            // licenses start blank until the lookup answers.
            if(license.getVersion() == 0) {
                serialField.setText(license.getUid().toString());
            }
            // The row label says serial number for versioned licenses and UID for legacy ones,
            // matching what the label will hold.
            form.row(license.getVersion() > 0 ? "LicenseDialog.LicenseInfo.SerialNumber" : "LicenseDialog.LicenseInfo.Uid", serialField, WidthSize.L);

            // Expiry row only when an expiry exists; the TIME_LIMITED flag picks the time-limited
            // or perpetual row label, and the date is formatted through the resource text.
            Optional.ofNullable(license.getExpires())
                    .map(LicenseDates::toDate)
                    .map(exp -> Resources.formatText("LicenseDialog.LicenseInfo.ExpiryDate", exp))
                    .ifPresent(nameField -> form.row(
                        license.hasFlag(LicenseType.TIME_LIMITED) ?
                                "LicenseDialog.LicenseInfo.Expiry.TimeLimited" :
                                "LicenseDialog.LicenseInfo.Expiry.Perpetual",
                        new SelectableLabel(nameField), WidthSize.L));

            // Edition row only when the dialog has editions; shows Standard unless premium.
            if(machine.getComponent().hasEditions()) {
                form.row("LicenseDialog.LicenseInfo.Edition",
                        new SelectableLabel(Resources.getText(!premium ? "Edition.Standard" : "Edition.Premium")), WidthSize.L);
            }
            // The form takes the vertical slack and top alignment only when no button follows;
            // with skipButton false the constraints become "newline, span, pushy, ay top".
            panel.add(form.build().getContainer(), "newline, span" + (!skipButton ? ", pushy, ay top" : ""));
        }

        // The buy-updates link requires expired updates and a store; the premium trial button is
        // offered only when updates have not expired.
        if(updatesExpired) {
            if(hasFmStore) {
                JButton linkButton = new JButton(
                        Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.BuyUpdates")),
                        SwingResources.getIcon(
                                IconName.ARROW_RIGHT_CIRCLE_EXACT.onHoverStart(),
                                Size.REGULAR,
                                ThemeConstants.LIGHTEST_GRAY));
                linkButton.setFocusable(false);
                linkButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                StyleClasses.addStyleClasses(linkButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS, StyleClass.EMPHASIZED);
                linkButton.addActionListener(event -> {
                    // updatesExpired already implies a non-null license, because evaluate returns
                    // NO_LICENSE for null.
                    if(license == null) {
                        return;
                    }

                    // Buy URL keyed by the license UID and opened in the system browser; any
                    // failure, from URI parsing or from browse, is only logged.
                    String url = ServiceUrls.getInstance().buyUrl(license.getUid().toString());
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                    } catch(Exception ex) {
                        LicenseDialog2.LOG3.warn("Could not open parse and open link {}", url);
                    }
                });
                // Repeats the updatesExpired test, which holds on this branch, so the link is
                // added visible.
                linkButton.setVisible(LicenseState.evaluate(license) == LicenseState.LICENSE_ACTIVE_UPDATES_EXPIRED);
                panel.add(linkButton, "newline, skip 3, span 6, pushy, ay top, gaptop " + DpiScaler.scale(10));
            }
        } else if(machine.getComponent().hasEditions() && !premium) {
            JButton tryButton = new JButton(Resources.getText("LicenseDialog.Buttons.TryPremium"));
            StyleClasses.addStyleClasses(tryButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            // Moves straight to the trial signup state without a registered transition.
            tryButton.addActionListener(event -> machine.transitionTo(TrialSignupState.stateName));
            panel.add(tryButton, "newline, skip 3, span 6, pushy, ay top, gaptop " + DpiScaler.scale(10));
        }
        // Always requests a repaint after rebuilding.
        return true;
    }
}
