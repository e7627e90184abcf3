/*
 * Application-modal dialog in which the user enters a licensee and a license key. Any edit to
 * either field restarts a shared 300 ms debounce, after which defaultFlags validates the pair.
 * Validation parses the key through the LicenseStore, then checks the licensee, the expiry and the
 * version cap. It sets the message and the status line, and enables OK only when every check
 * passes. LicenseWindowListener disables OK when the window opens, so OK stays off until a
 * validation succeeds. On OK, the validated key goes to the license store and the trimmed licensee
 * goes to the settings store.
 */
package de.lanteno.mediatool;

import de.lanteno.support.license.License;
import de.lanteno.support.license.LicenseStore;
import de.lanteno.storage.DataStore;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.autocomplete.TextComponents;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog extends BaseDialog<Void> {

    private Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Settings key used both to prefill the licensee field and to save it on OK.
     */
    public static final String LICENSEE_KEY = "licensee";

    private final LicenseStore licenseManager;
    private final DataStore settings;

    /**
     * valid and validatedKey are written only by defaultFlags; validatedKey is non-null only after
     * a successful validation.
     */
    private boolean valid;
    private String validatedKey;
    private JTextArea licenseKeyField;
    private JTextComponent statusField;
    private JTextField licenseeField;

    public LicenseDialog(Window owner, LicenseStore licenseManager, DataStore settings) {
        super(
                owner,
                Resources.getString("LicenseDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                DialogOption.SHORT_MESSAGE,
                DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON
        );
        this.licenseManager = licenseManager;
        this.settings = settings;
        setOkText(Resources.getString("LicenseDialog.Buttons.OK.Label"));
    }

    @Override
    public void onOk() {
        super.onOk();
        // Stores validatedKey, which cannot be null here because OK is enabled only while the last
        // validation passed.
        licenseManager.setLicense(validatedKey);
        // Trimmed, matching the trimmed licensee that validation compared against.
        settings.putString(LICENSEE_KEY, licenseeField.getText().trim());
    }

    @Override
    protected void layoutContent(Container pane) {
        pane.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(8)));

        // Labels are right-aligned, span two columns and start a new row; controls take the
        // remaining columns and grow horizontally.
        CC labelCC = UI.rightAlignConstraints().span(2).newline();
        CC controlCC = new CC().span().growX();

        // A single debouncer serves both fields, so an edit in either restarts the same 300 ms
        // wait before validation.
        LicenseValidationDebouncer debouncer = new LicenseValidationDebouncer(this, 300);

        {
            JLabel headingLabel = new JLabel();
            final String message = "<html>Thanks for using Kyno.<br/><br/>" +
                    "Please enter your license data below.<br/>" +
                    "If you haven't yet received a license key for the beta version, you can obtain one through our website at:</html>";
            final String href = "http://www.product-site.example";
            headingLabel.setText(message);
            pane.add(headingLabel, "skip 2, span");
            JButton button = new JButton(href);
            button.setFocusable(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            // Opens the link in the desktop browser; any failure, such as a bad URI or a desktop
            // without browse support, is only logged as a warning.
            button.addActionListener(e -> {
                try {
                    Desktop.getDesktop().browse(new URI(href));
                } catch (Exception ex) {
                    log.warn("Could not open parse and open link {}", href);
                }
            });
            pane.add(button, "skip 2, span, gapbottom 15");
        }

        {   // Input for licensee;
            pane.add(UI.createFieldLabel(Resources.getString("LicenseDialog.Labels.Licensee")), labelCC);
            licenseeField = new JTextField();
            // The text is set before the listener is attached, so prefilling from settings does
            // not start a validation.
            licenseeField.setText(settings.getString(LICENSEE_KEY));
            licenseeField.getDocument().addDocumentListener(debouncer);
            pane.add(licenseeField, controlCC);
        }

        {   // Input for the license key
            pane.add(UI.createFieldLabel(Resources.getString("LicenseDialog.Labels.LicenseKey")), labelCC);
            // Shows prompt text while empty; six rows with character wrapping, because word wrap
            // is off and a long key can wrap mid-token.
            licenseKeyField = new JXTextArea(Resources.getString("LicenseDialog.LicenseTextArea.Prompt"));
            licenseKeyField.setRows(6);
            licenseKeyField.setLineWrap(true);
            licenseKeyField.setWrapStyleWord(false);
            licenseKeyField.getDocument().addDocumentListener(debouncer);
            pane.add(licenseKeyField, controlCC);
        }

        {   // Status message field
            // Read-only line that shows the license's expiry and version information once a key
            // has parsed.
            statusField = TextComponents.newReadOnlyField();
            pane.add(statusField, "newline, skip 2, span, growx, gaptop 5, gapbottom 15");
        }

        // The listener disables OK and centres the dialog when the window opens.
        addWindowListener(new LicenseWindowListener(this));
    }

    /**
     * Resets every result first, so any path that stops early leaves valid false, no validated
     * key, and an empty message and status.
     */
    final void defaultFlags() {
        valid = false;
        validatedKey = null;
        setMessage(null);
        statusField.setText(null);

        System.out.println("Validating");

        try {
            String licensee = licenseeField.getText().trim();
            // An empty licensee skips parsing the key and shows the NoLicenseKey message instead.
            if (licensee.length() > 0) {
                String key = licenseKeyField.getText().trim();
                // Runs of CR or LF are removed before parsing, so a key pasted across lines
                // parses; for example "AB\r\nCD" becomes "ABCD".
                License l = licenseManager.parseLicense(key.replaceAll("(\\r|\\n|\\r\\n)+", ""));
                // Built before the checks so the expired and version branches can show the license
                // details too.
                String licenseInfoText = MessageFormat.format(
                        Resources.getString("LicenseDialog.MessageContent"),
                        l.getExpiry(),
                        l.getMaxVersion()
                );
                // The licensee must match exactly and case-sensitively after trimming; a mismatch
                // is reported as an invalid key.
                if (!l.getLicensee().equals(licensee)) {
                    setMessage(Resources.getString("LicenseDialog.Messages.InvalidLicenseKey"));
                } else if (l.getExpiry() != null && l.getExpiry().before(new Date())) {
                    setMessage(Resources.getString("LicenseDialog.Messages.LicenseExpired"));
                    statusField.setText(licenseInfoText);
                    statusField.setForeground(ThemeConstants.ORANGE);
                } else if (l.getMaxVersion() != null && !l.getMaxVersion().isAtLeast(MediaTool.version)) {
                    setMessage(Resources.getString("LicenseDialog.Messages.LicenseDoesNotCoverVersion"));
                    statusField.setText(licenseInfoText);
                    statusField.setForeground(ThemeConstants.ORANGE);
                } else {
                    valid = true;
                    // Stores the trimmed key with its line breaks kept, not the stripped form that
                    // was parsed above.
                    validatedKey = key;
                    statusField.setText("\u2714 " + licenseInfoText);
                    statusField.setForeground(ThemeConstants.GREEN);
                }
            } else {
                setMessage(Resources.getString("LicenseDialog.Messages.NoLicenseKey"));
            }
        } catch (Exception e) {
            setMessage(Resources.getString("LicenseDialog.Messages.InvalidLicenseKey"));
        } finally {
            // In finally, so the OK button reflects valid on every path, including after an
            // exception.
            okButton.setEnabled(valid);
        }
    }

}
