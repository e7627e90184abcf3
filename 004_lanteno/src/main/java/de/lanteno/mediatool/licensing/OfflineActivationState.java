/*
 * Dialog state for activating a license by typing a licensee name and a license key, which it
 * checks locally through the license service before importing. The form is built once, on first
 * entry, and reused. Each entry re-reads the current license and the machine id. Edits to either
 * field reach refreshState through a DelayedChangeListener. refreshState runs validateLicense,
 * stores the accepted key and enables the action only for a valid key that counts as changed.
 * onAction then imports the stored key; if that fails, it queues a move to the error state.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.DialogTransitions;
import de.lanteno.mediatool.LicenseCategory;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.Feature;
import de.lanteno.mediatool.services.FeatureSets;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.UdidLabel;
import de.lanteno.swing.components.SpinnerUtils;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Color;
import java.util.Date;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTextArea;
import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OfflineActivationState<C extends LicenseDialog<C>> extends LicenseRegistrationState<C> {

    static final String stateName = OfflineActivationState.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(OfflineActivationState.class);

    /**
     * Set once initForm has created the components, so re-entering the state does not rebuild
     * them.
     */
    private boolean built;

    @Nonnull
    private final LicenseService licenseManager;

    /**
     * The same supplier handed to the superclass, kept here to read the current license on each
     * entry.
     */
    @Nonnull
    private final Supplier<License> licenseSupplier2;

    /**
     * The forward transition key; onAction imports only when the transition being taken has this
     * key.
     */
    @Nonnull
    private final String actionKey;
    private JLabel headlineLabel;
    private JLabel textLabel;
    private Form form;

    private UdidLabel buttons;
    private JXTextField licenseeField;
    private JXTextArea licenseKeyArea;
    /**
     * Text pane that receives validateLicense's messages and is also read back in refreshState as
     * the host id.
     */
    private JTextComponent hostIdField;
    /**
     * Owner dialog captured in onEnter; refreshState and onAction use it, so neither may run
     * before the first entry.
     */
    private C dialog;
    /**
     * Last key accepted by validateLicense, or null; this exact value is what onAction imports.
     */
    private String validatedKey;

    /**
     * Machine id, fetched on entry only when a license exists and null otherwise.
     */
    @Nullable
    private String machineId;

    @Nullable
    private License currentLicense;

    OfflineActivationState(@Nonnull LicenseService licenseManager,
                           @Nonnull DataStore preferenceStore,
                           @Nonnull Supplier<License> licenseSupplier,
                           @Nonnull String backTransition,
                           @Nonnull String forwardTransition,
                           @Nonnull String nameKey) {

        // The superclass receives the same supplier and the preference store.
        super(stateName, nameKey, licenseSupplier, preferenceStore);

        built = false;
        this.licenseManager = licenseManager;
        this.licenseSupplier2 = licenseSupplier;
        this.actionKey = forwardTransition;

        // Primary button moves forward to forwardTransition; the secondary button goes back to
        // backTransition.
        addTransition(DialogTransitions.primaryButtonTransition, forwardTransition);
        addTransition(LicenseDialog.secondaryButtonTransition, backTransition);

    }

    /**
     * @return A valid license key or <code>null</code>.
     */
    @Nullable
    public static String validateLicense(LicenseService licenseManager,
                                         JTextComponent licenseeField,
                                         JTextComponent licenseKeyField,
                                         JTextComponent errorOutput) {

        // Stays null unless an active license is parsed whose name matches the licensee field.
        String validatedKey = null;
        // Cleared first, so that no old message remains when a field is empty and nothing else
        // gets written.
        errorOutput.setText(null);

        try {

            // The name is only trimmed, while every whitespace character is stripped from the key,
            // so "AB12 CD34", a line break and "EF56" becomes "AB12CD34EF56".
            String name = readText(licenseeField);
            String key = readCompactText(licenseKeyField);

            // If either field is empty, nothing is parsed and the method returns null with an
            // empty message.
            if ((name.length() > 0) && (key.length() > 0)) {

                // Parsing can throw on malformed input; the catch below turns that into the
                // invalid-key message in the error colour.
                License l = licenseManager.parseLicense(key);

                // The name stored in the key must equal the typed licensee exactly, including
                // case; a mismatch shows the invalid-key text in the warning colour, not the error
                // colour.
                if (!l.getName().equals(name)) {

                    errorOutput.setText(Resources.getString("LicenseDialog.Messages.InvalidLicenseKey"));
                    errorOutput.setForeground(ThemeConstants.WARNING);

                } else {

                    // Each status picks a message and a colour. Expired statuses show the
                    // expiration date, and active ones show a date from DateUtils. Any status not
                    // listed falls to the invalid-key message in the error colour.
                    LicenseStatus status = LicenseStatus.fromLicense(l);
                    String msg;
                    Color c;

                    switch (status) {

                        case TRIAL_EXPIRED:
                        case TRIAL_ACTIVE:
                            // The two trial statuses share a case and are split again here.
                            if (status == LicenseStatus.TRIAL_EXPIRED) {
                                msg = Resources.formatText("LicenseDialog.MessageContent.Trial.Expired",
                                        new Object[]{Date.from(l.getExpiration())});
                                c = ThemeConstants.WARNING;
                            } else {
                                msg = Resources.formatText("LicenseDialog.MessageContent.Trial",
                                        new Object[]{DateUtils.toDate(l)});
                                c = ThemeConstants.SUCCESS;
                            }
                            break;
                        case LICENSE_EXPIRED:
                            msg = Resources.formatText("LicenseDialog.MessageContent.Limited.Expired",
                                    new Object[]{Date.from(l.getExpiration())});
                            c = ThemeConstants.WARNING;
                            break;
                        case LICENSE_INVALID_FOR_VERSION:
                            msg = Resources.getString("LicenseDialog.Messages.InvalidForVersion");
                            c = ThemeConstants.WARNING;
                            break;
                        case LICENSE_ACTIVE_UPDATES_EXPIRED:
                            c = ThemeConstants.WARNING;
                            msg = Resources.formatText("LicenseDialog.MessageContent.Unlimited.EndOfUpdates",
                                    new Object[]{DateUtils.toDate(l)});
                            break;
                        case LICENSE_AND_UPDATES_ACTIVE:
                            c = ThemeConstants.SUCCESS;
                            // Only the TIME_LIMITED category gets the limited text; every other
                            // active category gets the unlimited text.
                            if (l.isCategory(LicenseCategory.TIME_LIMITED)) {
                                msg = Resources.formatText("LicenseDialog.MessageContent.Limited",
                                        new Object[]{DateUtils.toDate(l)});
                            } else {
                                msg = Resources.formatText("LicenseDialog.MessageContent.Unlimited",
                                        new Object[]{DateUtils.toDate(l)});
                            }
                            break;
                        default:
                            msg = Resources.getString("LicenseDialog.Messages.InvalidLicenseKey");
                            c = ThemeConstants.ERROR;
                    }

                    // Only an active status yields a key; an inactive one still shows its message
                    // but the method returns null.
                    if (status.isActive()) {

                        boolean isPremium = l.hasFeature(FeatureSets.forFeature(Feature.PREMIUM_EDITION));

                        // Trial licenses always get the trial edition prefix. Otherwise a premium
                        // or standard prefix is added only when the hasEditions resource flag is
                        // true, giving edition text, then ". ", then the message.
                        if (l.isCategory(LicenseCategory.TRIAL)) {
                            msg = Resources.getString("Edition.Trial") + ". " + msg;
                        } else if (Resources.getBoolean("de.lanteno.mediatool.hasEditions")) {
                            msg = Resources.getString(isPremium ? "Edition.Premium" : "Edition.Standard") + ". " + msg;
                        }

                        // The check-mark prefix marks an accepted key.
                        errorOutput.setText("\u2714 " + msg);
                        validatedKey = key;

                    } else {
                        errorOutput.setText(msg);
                    }

                    errorOutput.setForeground(c);

                }

            }

        } catch (Exception ex) {

            // Any exception, from parsing or from the lookups above, ends in the generic
            // invalid-key text in the error colour and a null result.
            errorOutput.setText(Resources.getString("LicenseDialog.Messages.InvalidLicenseKey"));
            errorOutput.setForeground(ThemeConstants.ERROR);

        }

        return validatedKey;

    }

    /**
     * Trims the text and removes all whitespace, including inner spaces and line breaks; unlike
     * readText, it needs a non-null field.
     */
    static String readCompactText(JTextComponent licenseKeyField) {
        return licenseKeyField.getText().trim().replaceAll("\\s+", "");
    }

    /**
     * Trims the field's text; a null field yields an empty string rather than an exception.
     */
    static String readText(JTextComponent licenseeField) {
        return licenseeField != null ? licenseeField.getText().trim() : "";
    }

    @Override
    public void onEnter(StateContext<C> c, Transition<C> transition) {

        C a = c.getOwner();
        // Kept for refreshState and onAction, which get no context of their own.
        this.dialog = a;

        // Components are created on first entry only; later entries keep whatever text the fields
        // already hold.
        if (!built) {
            initForm(c);
        }

        // Re-read on every entry, so refreshState compares against the license that is installed
        // now.
        currentLicense = licenseSupplier2.get();
        if (currentLicense != null) {
            // The machine id is fetched only when a license exists; with no license, refreshState
            // counts the input as changed without looking at it.
            machineId = licenseManager.getMachineId();
        } else {
            machineId = null;
        }

        a.showInfoWithButtons(Resources.getString("LicenseDialog.Buttons.Activate"));
        a.showNextButton(Resources.getString("Actions.Cancel"));
        a.hideBackButton();
        a.hideInfoAndNextButton();
        a.hideSecondaryButtonFully();
        a.hideSecondaryButton();

    }

    @Override
    public boolean onSubmit(StateContext<C> c) {

        // Adds the prebuilt components to the content panel, which requires onEnter to have run
        // initForm. The headline, text and button label are indented by three skipped cells. The
        // form spans the row and takes the spare height.
        C a = c.getOwner();
        JPanel main = a.getContentPanel();
        main.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        main.add(textLabel, "newline, skip 3, span 6, gapbottom " + LicenseDialog.smallGap);
        main.add(form.getComponent(), "newline, span, pushy, ay top");
        main.add(buttons, "newline, skip 3, span, gaptop 0, gapbottom 0");

        return true;

    }

    @Override
    public boolean onAction(StateContext<C> transitionContext, Transition<C> transition) {

        // Only the forward transition imports; any other key returns false without touching the
        // license.
        if (!transition.getKey().equals(actionKey)) {
            return false;
        }

        try {
            // Imports the key stored by the last refreshState; refreshState enables the action
            // only while that key is non-null.
            licenseManager.importLicense(validatedKey);
            dialog.trackEvent(
                    "Legacy License Activation",
                    "Welcome Dialog",
                    "Kyno activated with valid legacy license");
            return false;
        } catch (Exception ex) {
            log.warn("Could not import corrupt license key");
            // On failure, the move to the error state is queued with invokeLater instead of being
            // made inside this callback, and true is returned.
            SwingUtilities.invokeLater(() -> transitionContext.goTo(LicenseErrorState.stateName));
            return true;
        }

    }

    private void initForm(StateContext<C> c) {

        headlineLabel = new JLabel(Resources.getString("LicenseDialog.OfflineActivationFormState.Headline"));
        headlineLabel.setFont(ThemeConstants.HEADLINE_FONT);

        textLabel = new JLabel(UI.toHtmlWithWidth(Resources.getString("LicenseDialog.OfflineActivationFormState.Text"),
                LayoutConstants.scaled(6)));
        buttons = c.getOwner().createUdidLabel();

        // One listener with a 300 ms delay serves both text fields, so an edit in either one leads
        // to refreshState.
        DelayedChangeListener changeListener = new DelayedChangeListener(this, 300);

        licenseeField = new JXTextField();
        licenseeField.setPrompt(Resources.getString("LicenseDialog.OfflineActivationFormState.Licensee.Placeholder"));
        licenseeField.setName("name");
        licenseeField.getDocument().addDocumentListener(changeListener);

        licenseKeyArea = new JXTextArea();
        licenseKeyArea.setPrompt(Resources.getString("LicenseDialog.OfflineActivationFormState.LicenseKey.Placeholder"));
        // Wrapping is per character, not per word, so a long key without spaces still breaks
        // across the four rows.
        licenseKeyArea.setRows(4);
        licenseKeyArea.setLineWrap(true);
        licenseKeyArea.setWrapStyleWord(false);
        licenseKeyArea.getDocument().addDocumentListener(changeListener);

        // This pane gets no listener; validateLicense writes messages into it, and refreshState
        // reads it back.
        hostIdField = SpinnerUtils.createTextPane();

        // The form holds the licensee field, the key area and the unlabelled message pane, in that
        // order.
        form = new FormBuilder()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .resources(Resources.getBundle())
                .addField(
                        "LicenseDialog.OfflineActivationFormState.Licensee",
                        licenseeField,
                        FieldAlignment.L)
                .addField("LicenseDialog.OfflineActivationFormState.LicenseKey", licenseKeyArea, FieldAlignment.FULL)
                .addField((String) null, hostIdField, FieldAlignment.FULL)
                .build();

        // Set last, so an exception above leaves built false and the next entry builds the form
        // again.
        built = true;

    }

    /**
     * Called from DelayedChangeListener after edits to either field.
     */
    final void refreshState() {

        // Revalidates both fields, writes the message into hostIdField and keeps the accepted key,
        // or null.
        validatedKey = validateLicense(licenseManager, this.licenseeField, licenseKeyArea, hostIdField);
        // The key is read here with readText, so it is trimmed but not compacted.
        String readLicenseKey = readText(licenseKeyArea);
        String readHostId = readCompactText(hostIdField);
        // The input counts as changed when no license is installed, when the compacted pane text
        // differs from the machine id, or when the trimmed key text differs from the current
        // license's name. With a license present, the input is unchanged only when both
        // comparisons match.
        boolean keyChanged = currentLicense == null || !readHostId.equals(machineId)
                || !readLicenseKey.equals(currentLicense.getName());
        // Enabled only for a non-null validated key that also counts as changed.
        dialog.setActionEnabled((validatedKey != null) && keyChanged);

    }

}
