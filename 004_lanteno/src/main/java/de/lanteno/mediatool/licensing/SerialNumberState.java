/*
 * First step of the license dialog: takes a serial number, checks it and passes it to
 * SerialNumberSubmitState through the OK transition. onEnter builds the Swing components once,
 * sets up the dialog buttons and shows errors from a SerialNumberSubmitState response;
 * needsRepaint then places the components. A string property bound to the text field drives both
 * the OK button's enabled state and the value getFormData returns. A hidden offline button,
 * revealed by a keyboard shortcut, leads to LegacyLicensePage. An optional help button opens a
 * user guide link.
 */
package de.lanteno.mediatool.licensing;

import static de.lanteno.mediatool.Resources.getText;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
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
import javafx.beans.value.ObservableValue;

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
 * First form to type in serial number and continue with the license activation.
 */
public class SerialNumberState<C extends LicenseDialog<C>> extends BaseLicenseForm<C> implements HasSerialNumberFormData {

    static final String STATE_NAME = SerialNumberState.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(SerialNumberState.class);
    /**
     * User guide link read from resources; when it is null or empty, no help button is created.
     */
    private final String welcomeText;
    private boolean initialized;
    private FormComponents formPanelBuilder;
    private JLabel headlineLabel;
    private JXTextField serialNumberField;
    /**
     * Bound to serialNumberField in initComponents; it holds the untrimmed text and starts empty.
     */
    private Property<String> serialNumberProperty = new SimpleStringProperty("");
    private ValidationPanel buttonBar;
    private ValidationMessage serialNumberValidator;
    private JLabel registerText;
    private final boolean hasUserGuide;
    private JButton helpButton;
    /**
     * Package-visible and hidden at first; the showOffline shortcut reveals it.
     */
    JButton offlineButton;

    @Nullable
    private final String helpLink;

    SerialNumberState(final Supplier<License> licenseStateSupplier,
                      final DataStore preferences, @Nullable String helpLink, @Nonnull String name) {
        super(STATE_NAME, name, licenseStateSupplier, preferences);

        this.helpLink = helpLink;
        welcomeText = Resources.findString("de.lanteno.mediatool.userGuide.welcomeDialog");
        hasUserGuide = !Strings.isNullOrEmpty(welcomeText);
        // OK leads to SerialNumberSubmitState. When a help link is given, it becomes the target of
        // the secondary button.
        addTransition(AnalyticsDialog.okKey, SerialNumberSubmitState.NAME);

        if (helpLink != null) {
            addTransition(LicenseDialog.secondaryButtonTransition, helpLink);
        }
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> fromState) {

        C dialog = context.getComponent();
        // Components, the property listener and the key bindings are created on the first entry
        // only.
        if (!initialized) {
            initComponents(context);
        }

        dialog.setGlassPaneVisible(false);
        dialog.showNextAndSecondary(getText("LicenseDialog.Buttons.Continue"));
        if (helpLink != null) {
            dialog.showNextButton(getText("Actions.Cancel"));
            dialog.hideSecondaryButtons();
        } else {
            dialog.showNextAndPrevious(getText("Actions.Cancel"));
            dialog.hideNextButton();
        }
        dialog.hidePreviousButton();
        dialog.hideSecondaryButton();

        // Uses the untrimmed value, so text made only of spaces enables OK; canExit trims it and
        // then rejects it as empty.
        dialog.setOkEnabled(!Strings.isNullOrEmpty(serialNumberProperty.getValue()));

        if (fromState instanceof SerialNumberSubmitState) {
            // Shows the server errors of the submit response when the submit state sends the
            // dialog back here.
            showResponseErrors(((SerialNumberSubmitState<?>) fromState).getResponse());
        }
    }

    @Override
    public boolean needsRepaint(StateMachine<C> context) {
        final JPanel panel = context.getComponent().prepareContent();
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(registerText, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);
        panel.add(formPanelBuilder.getContainer(), "newline, span");
        panel.add(buttonBar, "newline, skip 3, span 6, growx, gaptop " + DpiScaler.scale(10));

        // Without a user guide there is no help button, and the offline button starts its own row.
        if (hasUserGuide && helpButton != null) {
            panel.add(helpButton, "newline, skip 3, span, split, pushy, ay top");
        }
        // With a help button, the offline button shares that row, because the help constraint
        // splits the cell, and it gets a scaled left gap; otherwise it takes a new row.
        panel.add(offlineButton,
                hasUserGuide ? "ay top, gapleft " + DpiScaler.scale(15) : "newline, hidemode 0, skip 3, span, pushy, ay top");
        return true;
    }

    @Override
    public boolean canExit(final StateMachine<C> context, State<C> fromState) {
        // Checks run only when the given state is SerialNumberSubmitState. Returns true when an
        // error was shown and false when the serial number passed.
        if (!fromState.getName().equals(SerialNumberSubmitState.NAME)) {
            return false;
        }
        // Clears earlier messages, including server errors shown by onEnter.
        validatedFields.forEach(ValidationMessage::clear);

        String serialNumber = getSerialNumber();
        String shortened;
        // Longer input is cut to 60 characters and written to the property; for example, 75
        // characters keep the first 60.
        if (serialNumber.length() > 60) {
            shortened = serialNumber.substring(0, 60);
            serialNumberProperty.setValue(shortened);
            serialNumber = shortened;
        }
        // An empty value, or one that fails SerialNumberFormat.serialPattern, shows an error on
        // the field and moves the focus there. The pattern must match the whole string, since
        // matches() is used.
        if (Strings.isNullOrEmpty(serialNumber)) {
            serialNumberValidator.error(getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            serialNumberField.requestFocusInWindow();
            return true;
        }
        if (!SerialNumberFormat.serialPattern.matcher(serialNumber).matches()) {
            serialNumberValidator.error(getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialNumberField.requestFocusInWindow();
            return true;
        }

        return false;
    }

    private void initComponents(StateMachine<C> context) {
        headlineLabel = new JLabel(getText("LicenseDialog.SerialNumberForm.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_LARGE);

        registerText = new JLabel(UI.toWrappedHtml(getText("WelcomeDialog.Main.Register.Text"), LayoutConstants.spanWidth(7)));
        registerText.setForeground(new Color(0xbcbcbc));

        serialNumberField = new JXTextField();
        serialNumberField.setPrompt(getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialNumberField.setName("serialNumber");

        // Re-evaluates OK on every text change, using the same rule that onEnter applies on entry.
        serialNumberProperty.addListener((observable1, oldValue1, newValue1) ->
                context.getComponent().setOkEnabled(!Strings.isNullOrEmpty(serialNumberProperty.getValue())));
        Bindings2.textBinding(serialNumberField, serialNumberProperty);
        serialNumberValidator = new ValidationMessage(serialNumberField, null);

        formPanelBuilder = new FormBuilder()
                .withLayout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .withResources(Resources.getFactory())
                .addField("LicenseDialog.RegisterForm.SerialNumber", serialNumberField, WidthSize.L)
                .build();

        if (hasUserGuide) {
            // A click opens welcomeText in the system browser. A malformed URI, or a desktop that
            // cannot browse, is only logged as a warning.
            helpButton = new JButton(getText("WelcomeDialog.Main.Help.Text"), SwingResources.getIcon(IconName.QUESTION_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
            StyleClasses.addStyleClasses(helpButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            helpButton.addActionListener(e -> {
                try {
                    Desktop.getDesktop().browse(new URI(welcomeText));
                } catch (Exception ex) {
                    log.warn("Could not parse and open link {}", welcomeText);
                }
            });
        }
        offlineButton = new JButton(getText("WelcomeDialog.Main.Actions.Offline"), SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        offlineButton.setVisible(false);
        // The offline button switches the dialog to LegacyLicensePage.
        offlineButton.addActionListener(e -> context.transitionTo(LegacyLicensePage.NAME));

        // The shortcut sits on the root pane, which is an ancestor of every focused component in
        // the window, so Ctrl+Alt+O or Alt+Meta+O works from any field. Both map to the action key
        // showOffline.
        InputMap inputMap = context.getComponent().getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK), "showOffline");
        context.getComponent().getRootPane().getActionMap().put("showOffline", new ShowOfflineAction3(this));

        // generalError receives server errors whose path matches no named field.
        validatedFields.addAll(serialNumberValidator, generalError);

        // The bar shows the messages of validatedFields and uses a constant false updating value.
        buttonBar = new ValidationContextFactory().createModule()
                .setUpdating((ObservableValue) new SimpleBooleanProperty(false))
                .setMessages(validatedFields)
                .create();

        initialized = true;
    }

    @Nonnull
    public String getStateName() {
        return STATE_NAME;
    }

    @Override
    public DialogState getFormData() {
        // Returns a new DialogState holding the trimmed serial number on each call.
        return new DialogState(getSerialNumber());
    }

    private String getSerialNumber() {
        return serialNumberProperty.getValue().trim();
    }


}
