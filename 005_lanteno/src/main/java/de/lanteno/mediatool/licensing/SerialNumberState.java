/*
 * Swing form state where the user types a serial number before activation, with a hidden
 * offline-activation button. Controls are built on first entry and reused, and layoutPanel places
 * them into the dialog's content panel. Next leads to LicenseActivationState, but onLeave first
 * trims, caps and pattern-checks the serial and posts a warning when a check fails. When
 * activation sends the user back, onEnter shows the server's errors from that state's last reply.
 * A cancel transition to the token state exists only when a token is given.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.app.license.License;
import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.mediatool.DialogEvents;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.FontSizes;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.TextBinder;
import de.lanteno.swing.Theme;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.form.FormLayoutBuilder;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form to input a serial number or start an offline activation.
 */
@SuppressWarnings("unchecked")
public class SerialNumberState<C extends LicenseDialog3<C>> extends ValidatingFormState<C> implements NamedState, HasSerialNumberFormData {

    static final String NAME = SerialNumberState.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(SerialNumberState.class);

    /**
     * Read from resources once; an empty or missing URL leaves hasUserGuide false, which removes
     * the help button and changes where the offline button is placed.
     */
    private final String userGuideUrl;
    private final boolean hasUserGuide;
    private @Nullable
    final String token;

    /**
     * Set once buildControls has run, so re-entering the state reuses the same components and does
     * not register the shortcut keys again.
     */
    private boolean built = false;
    private FormLayout layout;
    private JLabel headlineLabel;
    private JXTextField serialNumberField;
    /**
     * Serial text as typed, bound to serialNumberField; a listener added in buildControls enables
     * Next whenever the text is non-empty.
     */
    private Property<String> serialNumber = new SimpleStringProperty("");
    private ValidationPanel actionBar;
    private ValidationResult validator;
    private JLabel registerText;
    private JButton helpButton;
    JButton offlineButton; // package private to access in action

    SerialNumberState(
            final Supplier<License> licenseSupplier,
            final PreferenceStore preferenceStore,
            final @Nullable String token,
            final @Nonnull String errorState) {
        super(NAME, errorState, licenseSupplier, preferenceStore);
        this.token = token;
        this.userGuideUrl = Resources.getString("de.lanteno.mediatool.userGuide.welcomeDialog");
        this.hasUserGuide = !Strings.isNullOrEmpty(this.userGuideUrl);

        addTransition(DialogEvents.NEXT, LicenseActivationState.NAME);
        // With a token, cancelling goes to the state named by the token and onEnter shows the
        // secondary button; without one, the dialog's own cancel button is used.
        if (token != null) {
            addTransition(LicenseDialog3.CANCEL_EVENT, token);
        }
    }

    @Override
    public void onEnter(final StateContext<C> context, final State<C> previous) {
        final LicenseDialog3<C> dialog = context.getDialog();
        if (!built) {
            buildControls(context);
        }

        dialog.setNextVisible(false);
        dialog.setNextText(Resources.getText("LicenseDialog.Buttons.Continue"));

        if (token != null) {
            dialog.setSecondaryText(Resources.getText("Actions.Cancel"));
            dialog.showSecondaryButton();
        } else {
            dialog.setCancelText(Resources.getText("Actions.Cancel"));
            dialog.showCancelButton();
        }
        dialog.layoutButtons();
        dialog.applyCancelButton();
        dialog.refreshButtons();

        // Next starts enabled only if a serial is already present, for example when the user comes
        // back from a failed activation with the text still in place.
        context.getDialog().setNextEnabled(!Strings.isNullOrEmpty(serialNumber.getValue()));

        // Only a return from LicenseActivationState carries a server reply to display; entering
        // from any other state shows no errors.
        if (previous instanceof LicenseActivationState) {
            showValidationErrors(((LicenseActivationState<?>) previous).getLastResponse());
        }
    }

    @Override
    public boolean layoutPanel(final StateContext<C> context) {
        final JPanel panel = context.getDialog().getContentPanel();
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog3.GAP_LARGE);
        panel.add(registerText, "newline, skip 3, span, gapbottom " + LicenseDialog3.GAP_SMALL);
        panel.add(layout.getComponent(), "newline, span");
        panel.add(actionBar, "newline, skip 3, span 6, growx, gaptop " + DpiScaler.scale(10));
        if (hasUserGuide && helpButton != null) {
            panel.add(helpButton, "newline, skip 3, span, split, pushy, ay top");
        }
        // With a user guide, the offline button joins the help button's split row; without one, it
        // starts its own row and takes the vertical push.
        panel.add(offlineButton, hasUserGuide
                ? "ay top, gapleft " + DpiScaler.scale(15)
                : "newline, hidemode 0, skip 3, span, pushy, ay top");
        return true;
    }

    @Override
    public boolean onLeave(final StateContext<C> context, final State<C> next) {
        // Validation runs only on the way to activation; leaving for any other state returns false
        // without checking.
        if (!next.getName().equals(LicenseActivationState.NAME)) {
            return false;
        }

        // Clears warnings from an earlier attempt before the new checks add any.
        fields.forEach(ValidationResult::clear);

        String serial = getSerialNumber();
        // Input longer than 60 characters is cut to 60 and written back to the property, which
        // fires the Next listener.
        if (serial.length() > 60) {
            serial = serial.substring(0, 60);
            serialNumber.setValue(serial);
        }

        // An empty entry and a pattern mismatch each post a warning, move focus back to the field
        // and return true; only a serial that passes both checks returns false.
        if (Strings.isNullOrEmpty(serial)) {
            validator.warn(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            serialNumberField.requestFocusInWindow();
            return true;
        }
        if (!LicenseSerialPatterns.SERIAL_NUMBER_PATTERN.matcher(serial).matches()) {
            validator.warn(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialNumberField.requestFocusInWindow();
            return true;
        }

        return false;
    }

    private void buildControls(final StateContext<C> context) {
        headlineLabel = new JLabel(Resources.getText("LicenseDialog.SerialNumberForm.Headline"));
        headlineLabel.setFont(ButtonFonts.HEADLINE);
        registerText = new JLabel(UI.styled(Resources.getText("WelcomeDialog.Main.Register.Text"),
                new Color(0xbc, 0xbc, 0xbc), FontSizes.ofSize(7)));

        serialNumberField = new JXTextField();
        serialNumberField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialNumberField.setName("serialNumber");
        // Tests the untrimmed value, so whitespace alone enables Next, while onLeave trims the
        // text and then reports the empty-entry warning.
        serialNumber.addListener((observable, oldValue, newValue) ->
                ((LicenseDialog3<?>) context.getDialog()).setNextEnabled(!Strings.isNullOrEmpty(serialNumber.getValue())));
        TextBinder.bind(serialNumberField, serialNumber);

        validator = new ValidationResult(serialNumberField, null);

        layout = new FormLayoutBuilder()
                .withLayout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .withBundle(Resources.getFactory())
                .addRow("LicenseDialog.RegisterForm.SerialNumber", serialNumberField, ColumnWidth.L)
                .build();

        if (hasUserGuide) {
            helpButton = new JButton(Resources.getText("WelcomeDialog.Main.Help.Text"),
                    SwingResources.getIcon(IconName.QUESTION_CIRCLE.getPath(), IconSize.REGULAR, Theme.SURFACE_COLOR));
            StyleClassUtils.addStyleClasses(helpButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            helpButton.addActionListener(e -> {
                try {
                    Desktop.getDesktop().browse(new URI(userGuideUrl));
                } catch (Exception ex) {
                    LOG.warn("Could not parse and open link {}", userGuideUrl);
                }
            });
        }

        offlineButton = new JButton(Resources.getText("WelcomeDialog.Main.Actions.Offline"),
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getPath(), IconSize.REGULAR, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        // Starts hidden; ShowOfflineAction3 makes it visible when the shortcut below fires, and
        // clicking it goes straight to the offline activation form.
        offlineButton.setVisible(false);
        offlineButton.addActionListener(e -> context.goTo(OfflineActivationFormState.simpleName));

        // hidden shortcut (Ctrl+Alt+O / Cmd+Alt+O) reveals the offline button
        final InputMap inputMap = context.getDialog().getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The keystrokes are registered on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
        // so they fire while focus is anywhere inside the dialog's root pane.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "showOffline");
        context.getDialog().getRootPane().getActionMap().put("showOffline", new ShowOfflineAction3(this));

        final ValidationPanelFactory factory = new ValidationPanelFactory();
        // The action bar shows the serial validator together with the inherited default field, so
        // warnings from either appear there.
        fields.addAll(validator, defaultField);
        actionBar = factory.newBuilder().withEnabled(new SimpleBooleanProperty(false)).withResults(fields).build();
        built = true;
    }

    @SuppressWarnings("SameReturnValue")
    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public DialogState getFormData() {
        // Snapshot of the trimmed serial, read by LicenseActivationState when it is entered from
        // this form.
        return new DialogState(getSerialNumber());
    }

    private String getSerialNumber() {
        return serialNumber.getValue().trim();
    }

}
