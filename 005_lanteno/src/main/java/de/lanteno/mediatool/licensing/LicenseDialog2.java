/*
 * Shows the current license's details in the license dialog and offers actions that depend on
 * license level, edition and store availability. The constructor reads the license once to choose
 * where the primary action leads. enter and buildView each read the license again through the
 * supplier. For a license above level zero, enter configures the buttons and starts an
 * asynchronous serial number lookup whose callbacks write into the field that buildView creates.
 * buildView lays out a headline, a form of license fields and at most one emphasized button: buy,
 * or try premium.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.common.license.License;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.system.DeviceId;
import de.lanteno.media.components.rest.Errors;
import de.lanteno.media.components.rest.Json;
import de.lanteno.mediatool.LicenseTerm;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureChecker;
import de.lanteno.state.DialogState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.ValueField;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.util.ScaleUtils;
import de.lanteno.swing.util.SwingFutures;

import java.awt.Cursor;
import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * License dialog state that shows the current license details and, depending on the license,
 * offers refreshing, deactivating, buying a license or updates, or trying the premium edition.
 */
class LicenseDialog2 extends DialogState<LicenseDialog> {

    /**
     * Passed to the superclass as the state name, so other states reach this one by the class
     * simple name.
     */
    static final String simpleName = LicenseDialog2.class.getSimpleName();

    /**
     * Queried in the constructor, enter and buildView rather than cached. The three calls can
     * therefore see different license objects if the supplier's result changes.
     */
    private final Supplier<License> licenseSupplier;

    /**
     * Created by buildView and filled either there (for level 0) or by the lookup callbacks
     * started in enter. It is null until buildView first runs, which both callbacks check.
     */
    private ValueField serialNumberField;

    LicenseDialog2(Supplier<License> licenseSupplier) {
        super(simpleName, "License Dialog");

        this.licenseSupplier = licenseSupplier;
        License license = licenseSupplier.get();

        // This choice is made once, from the license as read at construction.
        if(license != null && license.getLevel() > 0) {
            // with an existing license the primary action refreshes it
            addTransition(LicenseDialog3.PRIMARY_ACTION, RefreshLicenseStep.CLASS_NAME);
        } else {
            // otherwise the user is asked to enter a serial number
            addTransition(LicenseDialog3.PRIMARY_ACTION, SerialNumberState.NAME);
        }
        // The tertiary action leads to deactivation whatever the license level.
        addTransition(LicenseDialog3.TERTIARY_ACTION, LicenseDeactivationStep.STEP_NAME);
    }

    @Override
    public void enter(
            StateContext<LicenseDialog> controller,
            State<LicenseDialog> previousState
    ) {
        LicenseDialog licenseDialog = controller.getDialog();

        // Resets the button row before configuring it. The primary button is left disabled in both
        // branches below.
        licenseDialog.clearButtons();
        licenseDialog.setCloseText(Resources.getMessage("Actions.Close"));
        licenseDialog.addCloseButton();
        licenseDialog.setPrimaryEnabled(false);

        final License license = licenseSupplier.get();
        // A level above zero marks a registered license, the same test the constructor uses. A
        // null license falls to the else branch.
        if(license != null && license.getLevel() > 0) {
            licenseDialog.setDeactivateText(Resources.getMessage("LicenseDialog.Buttons.Deactivate"));
            licenseDialog.setSecondaryText(Resources.getMessage("LicenseDialog.Buttons.Refresh"));
            // The lookup is keyed by the license id, and enter returns at once. The callbacks
            // below run later, when a response or an error arrives.
            SwingFutures.wrap(
                    Json.parse(
                            ServerUrls.getInstance().getSerialNumberLookupUrl(
                                    license.getId().toString()
                            ), SerialNumberLookupResponse.class
                    ).send()
            ).thenAccept(
                    result -> {
                        SerialNumberLookupResponse body = result.getBody();
                        // buildView may not have run when the response arrives; in that case the
                        // result is not shown. If buildView ran more than once, the newest field
                        // receives the value.
                        if(serialNumberField != null) {
                            // A null or empty serial number in the body falls back to showing the
                            // license id.
                            if(!Strings.isNullOrEmpty(body.getSerialNumber())) {
                                serialNumberField.setValue(body.getSerialNumber());
                            } else {
                                serialNumberField.setValue(license.getId().toString());
                            }
                        }
                    }
            ).exceptionally(
                    e -> {
                        // On any failure the error is logged and the field shows the license id,
                        // the same fallback as an empty serial number. Returning null completes
                        // the chain normally.
                        Errors.log(LicenseDialog.logger, e);
                        if(serialNumberField != null) {
                            serialNumberField.setValue(license.getId().toString());
                        }
                        return null;
                    }
            );
        } else {
            // With no license, or a level-0 one, the secondary button offers registering a new
            // license. Its label is passed through the "Actions.Ellipsify" format.
            licenseDialog.setSecondaryText(
                    Resources.getFormatted(
                            "Actions.Ellipsify", Resources.getMessage("LicenseDialog.Buttons.RegisterNew")
                    )
            );
            licenseDialog.showButtons();
        }
    }

    @Override
    public boolean buildView(StateContext<LicenseDialog> context) {
        JPanel panel = context.getDialog().getPanel();
        License license = licenseSupplier.get();
        // Only the active-with-updates-expired status counts as expired here.
        boolean licenseExpired = LicenseStatus.fromLicense(license) == LicenseStatus.LICENSE_ACTIVE_UPDATES_EXPIRED;
        // Each of these three flags is false when there is no license.
        boolean isTimeLimited = license != null && license.hasType(LicenseTerm.TIME_LIMITED);
        boolean hasPremium = license != null && license.hasKey(
                FeatureChecker.licenseKeyOf(Edition.PREMIUM_EDITION));
        boolean hasJellyfish = license != null && license.hasKey(
                FeatureChecker.licenseKeyOf(Edition.JELLYFISH_EDITION));
        // Store availability comes from a resource flag. It gates the buy button and also feeds
        // the squashForm calculation below.
        boolean hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");

        JLabel headline = new JLabel(Resources.getMessage("LicenseDialog.LicenseInfo.Headline"));
        headline.setFont(ButtonFonts.HEADLINE);
        panel.add(headline,
                "skip 3, span 8, growx" +
                        ", gapbottom " + LicenseDialog3.HEADLINE_GAP
        );

        // when an action button follows, the form does not take the remaining height
        boolean squashForm = (licenseExpired || isTimeLimited) && hasStore ||
                context.getDialog().isPremiumTrialAvailable() && !hasPremium;

        // Without a license no form is added at all, but the button logic after this block still
        // runs.
        if(license != null) {
            FormBuilder form = new FormBuilder()
                    .withLayout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                    .setCompact(false)
                    .withBundle(Resources.getBundle());
            // Registered licenses list email before name. Level-0 licenses list name first and use
            // the ".v0" label keys. A null value omits its row.
            if(license.getLevel() > 0) {

                Optional.ofNullable(license.getEmail()).ifPresent(
                        s -> form.addRow("LicenseDialog.LicenseInfo.Email", new ValueField(s),
                                ColumnWidth.L)
                );
                Optional.ofNullable(license.getName()).ifPresent(
                        s -> form.addRow("LicenseDialog.LicenseInfo.Name", new ValueField(s),
                                ColumnWidth.L)
                );
            } else {
                Optional.ofNullable(license.getName()).ifPresent(
                        s -> form.addRow("LicenseDialog.LicenseInfo.Name.v0", new ValueField(s), ColumnWidth.L)
                );
                Optional.ofNullable(license.getEmail()).ifPresent(
                        s -> form.addRow("LicenseDialog.LicenseInfo.Email.v0", new ValueField(s),
                                ColumnWidth.L));
            }
            // A fresh field is created on every build, and lookup callbacks that arrive later
            // write to this newest one.
            serialNumberField = new ValueField();
            // Level 0 gets the id right away because enter starts no lookup for it. Registered
            // licenses get no value here and wait for the lookup callback.
            if(license.getLevel() == 0) {
                serialNumberField.setValue(license.getId().toString());
            }
            // The same field carries a serial number label for registered licenses and a UID label
            // for level 0.
            form.addRow(license.getLevel() > 0 ? "LicenseDialog.LicenseInfo.SerialNumber" :
                    "LicenseDialog.LicenseInfo.Uid", serialNumberField, ColumnWidth.L);

            // The two device rows appear only for registered licenses.
            if(license.getLevel() > 0) {
                form.addRow(Resources.getMessage("LicenseDialog.Labels.UDIDShort"),
                        new ValueField(DeviceId.get().toString())
                        , ColumnWidth.L);
                form.addRow(Resources.getMessage("LicenseDialog.Labels.Hostname"),
                        new ValueField(STDLib.a()),
                        ColumnWidth.L);
            }
            // The expiry row is added only when getExpiry is non-null. The date is converted, then
            // formatted, and expiryLabelKey chooses the label from the license term.
            Optional.ofNullable(license.getExpiry()).map(LicenseDates::instantToDate).map(d ->
                    Resources.getFormatted("LicenseDialog.LicenseInfo.ExpiryDate", d))
                    .ifPresent(s -> form.addRow(expiryLabelKey(license),
                            new ValueField(s), ColumnWidth.L));
            // The edition row appears only when a premium trial is available. Jellyfish takes
            // precedence over premium, and premium over standard.
            if(context.getDialog().isPremiumTrialAvailable()) {
                form.addRow("LicenseDialog.LicenseInfo.Edition",
                        new ValueField(Resources.getMessage(
                                hasJellyfish ? "Edition.Jellyfish" : hasPremium ? "Edition" +
                                        ".Premium" : "Edition.Standard")),
                        ColumnWidth.L);
            }

            // Unless squashed, the form takes the vertical slack and aligns to the top. When
            // squashed, the button added next takes it through its own pushy constraint.
            panel.add(
                    form.build().toComponent(),
                    "newline, span" + (squashForm ? "" : ", pushy, ay top")
            );
        }
        // Licenses with expired updates or a time limit get a buy button only when the store is
        // enabled. Whenever this branch is taken, the trial button is not offered, even if a trial
        // is available.
        if(licenseExpired || isTimeLimited) {
            if(hasStore) {
                // Time-limited licenses are offered a permanent license; expired-updates licenses
                // are offered updates.
                JButton buyUpdates = new JButton(
                        Resources.getFormatted(
                                "Actions.Ellipsify",
                                Resources.getMessage(isTimeLimited ? "LicenseDialog.Buttons.BuyPermanentLicense" : "LicenseDialog.Buttons" +
                                        ".BuyUpdates")
                        ));
                StyleClassUtils.addStyleClasses(
                        buyUpdates, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);

                buyUpdates.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                buyUpdates.addActionListener(
                        evt -> {
                            // Guards the buy URL lookup, which needs the license id.
                            if(license == null) {
                                return;
                            }
                            String link = ServerUrls.getInstance().getBuyUrl(
                                    license.getId().toString());
                            try {
                                // Any failure to build the URI or to open the browser is only
                                // logged, and the dialog stays as it is.
                                Desktop.getDesktop().browse(new URI(link));
                            } catch(Exception ex) {
                                LicenseDialog.logger.warn("Could not open parse and open link {}", link);
                            }
                        }
                );
                panel.add(
                        buyUpdates,
                        "newline, skip 3, span 6, pushy, ay top, gaptop " + ScaleUtils.scale(10)
                );
            }
        } else if(context.getDialog().isPremiumTrialAvailable() && !hasPremium) {
            JButton button = new JButton(Resources.getMessage("LicenseDialog.Buttons.TryPremium"));
            StyleClassUtils.addStyleClasses(button, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            // Unlike the buy button, trying premium stays inside the state machine by
            // transitioning to the trial signup state.
            button.addActionListener(
                    evet -> context.transitionTo(PremiumTrialSignupState.simpleName));

            panel.add(
                    button,
                    "newline, skip 3, span 6, pushy, ay top, gaptop " + ScaleUtils.scale(10)
            );
        }
        return true;
    }

    /**
     * Chooses the expiry label by term. Time-limited is checked before subscription, so a license
     * with both types gets the time-limited label. A license with neither type is labelled
     * perpetual.
     */
    @Nonnull
    private String expiryLabelKey(License license) {
        if(license.hasType(LicenseTerm.TIME_LIMITED)) {
            return "LicenseDialog.LicenseInfo.Expiry.TimeLimited";
        } else if(license.hasType(LicenseTerm.SUBSCRIPTION)) {
            return "LicenseDialog.LicenseInfo.Expiry.Subscription";
        }
        return "LicenseDialog.LicenseInfo.Expiry.Perpetual";
    }
}
