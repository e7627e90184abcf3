package de.lanteno.mediatool.licensing;

import static de.lanteno.mediatool.Resources.getBundle;
import static de.lanteno.mediatool.Resources.getOptionalString;
import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.TransitionKeys;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationBar;
import de.lanteno.mediatool.validation.ValidationBuilder;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Icons;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.form.FormPanel;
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
 * First form to type in serial number and continue with the license activation.
 */
public class SerialNumberState<C extends LicenseDialog<C>> extends BaseLicenseForm<C> implements StateNameProvider, HasSerialNumberFormData {

    static final String STATE_NAME = SerialNumberState.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(SerialNumberState.class);
    private final String welcomeText;
    private boolean initialized;
    private FormPanel formPanelBuilder;
    private JLabel headlineLabel;
    private JXTextField serialNumberField;
    /**
     * Starts empty so that Next begins disabled.
     */
    private Property<String> serialNumberProperty = new SimpleStringProperty("");
    private ValidationBar buttonBar;
    private FieldValidator serialNumberValidator;
    private JLabel registerText;
    private final boolean hasUserGuide;
    private JButton helpButton;
    JButton offlineButton;

    @Nullable
    private final String helpLink;

    SerialNumberState(final Supplier<License> licenseStateSupplier,
                      final DataStore preferences, @Nullable String helpLink, @Nonnull String name) {
        super(STATE_NAME, name, licenseStateSupplier, preferences);

        this.helpLink = helpLink;
        // The same string is later opened as a URI by the help button. A null or empty value means
        // no help button.
        welcomeText = getOptionalString("de.lanteno.mediatool.userGuide.welcomeDialog");
        hasUserGuide = !Strings.isNullOrEmpty(welcomeText);
        // Continue leads to the submit state, which receives this state's data through
        // getFormData.
        addTransition(TransitionKeys.NEXT, SerialNumberSubmitState.NAME);

        if (helpLink != null) {
            addTransition(LicenseDialog.secondaryButtonTransition, helpLink);
        }
    }

    @Override
    public void enter(StateContext<C> context, State<C> fromState) {

        C dialog = context.getDialog();
        // Built once, so the typed serial number survives a return from SerialNumberSubmitState.
        if (!initialized) {
            initComponents(context);
        }

        dialog.setBusy(false);
        dialog.showInfoWithButtons(getString("LicenseDialog.Buttons.Continue"));
        if (helpLink != null) {
            dialog.showNextButton(getString("Actions.Cancel"));
            dialog.hideInfoAndNextButton();
        } else {
            dialog.showNextWithText(getString("Actions.Cancel"));
            dialog.hideNextButton();
        }
        dialog.hideBackButton();
        dialog.hideSecondaryButtonFully();
        dialog.hideSecondaryButton();

        // This tests the untrimmed value, so whitespace alone enables Next. validateInput then
        // rejects it as empty after trimming.
        dialog.setNextEnabled(!Strings.isNullOrEmpty(serialNumberProperty.getValue()));

        if (fromState instanceof SerialNumberSubmitState) {
            // Shows the server's errors when the submit state sent the dialog back here.
            showValidationErrors(((SerialNumberSubmitState) fromState).getResponse());
        }
    }

    @Override
    public boolean layoutPanel(StateContext<C> context) {
        final JPanel panel = context.getDialog().getContentPanel();
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(registerText, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);
        panel.add(formPanelBuilder.getPanel(), "newline, span");
        panel.add(buttonBar, "newline, skip 3, span 6, growx, gaptop " + de.lanteno.swing.util.ScaleHelper.scale(10));

        // With a user guide, the offline button joins the help button's row through "split".
        // Otherwise it takes its own row, and "hidemode 0" keeps its space while it is invisible.
        if (hasUserGuide && helpButton != null) {
            panel.add(helpButton, "newline, skip 3, span, split, pushy, ay top");
        }
        panel.add(offlineButton,
                hasUserGuide ? "ay top, gapleft " + de.lanteno.swing.util.ScaleHelper.scale(15) : "newline, hidemode 0, skip 3, span, pushy, ay top");
        return true;
    }

    @Override
    public boolean validateInput(final StateContext<C> context, State<C> fromState) {
        // Checks run only for the transition toward the submit state. Returning true means an
        // error was shown.
        if (!fromState.getName().equals(SerialNumberSubmitState.NAME)) {
            return false;
        }
        validationFields.forEach(FieldValidator::reset);

        String serialNumber = getSerialNumber();
        String shortened;
        // Input over 60 characters is cut and written back to the property, which updates the
        // bound field. For example, 75 characters become the first 60.
        if (serialNumber.length() > 60) {
            shortened = serialNumber.substring(0, 60);
            serialNumberProperty.setValue(shortened);
            serialNumber = shortened;
        }
        if (Strings.isNullOrEmpty(serialNumber)) {
            serialNumberValidator.showError(getString("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            serialNumberField.requestFocusInWindow();
            return true;
        }
        // The whole string must match the pattern, not just a part of it.
        if (!LicensePatterns.SERIAL_NUMBER_PATTERN.matcher(serialNumber).matches()) {
            serialNumberValidator.showError(getString("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialNumberField.requestFocusInWindow();
            return true;
        }

        return false;
    }

    private void initComponents(StateContext<C> context) {
        headlineLabel = new JLabel(getString("LicenseDialog.SerialNumberForm.Headline"));
        headlineLabel.setFont(ThemeConstants.FONT_HEADLINE);

        registerText = new JLabel(UI.toHtmlWithColor(getString("WelcomeDialog.Main.Register.Text"),
                new Color(0xbcbcbc), LayoutConstants.gap(7)));

        serialNumberField = new JXTextField();
        serialNumberField.setPrompt(getString("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialNumberField.setName("serialNumber");

        // Keeps Next in step with every edit, using the same non-empty rule as enter.
        serialNumberProperty.addListener((observable1, oldValue1, newValue1) ->
                context.getDialog().setNextEnabled(!Strings.isNullOrEmpty(serialNumberProperty.getValue())));
        SwingBindings.bind(serialNumberField, serialNumberProperty);
        serialNumberValidator = new FieldValidator(serialNumberField, null);

        formPanelBuilder = new FormBuilder()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .title(getBundle())
                .field("LicenseDialog.RegisterForm.SerialNumber", serialNumberField, FieldAlignment.LEFT)
                .build();

        if (hasUserGuide) {
            helpButton = new JButton(getString("WelcomeDialog.Main.Help.Text"), SwingResources.icon(Icons.QUESTION_CIRCLE.code(), IconSize.REGULAR, ThemeConstants.LIGHT_GRAY));
            StyleClasses.addStyleClasses(helpButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            helpButton.addActionListener(e -> {
                try {
                    // Any failure, including a malformed URI, is only logged.
                    Desktop.getDesktop().browse(new URI(welcomeText));
                } catch (Exception ex) {
                    log.warn("Could not parse and open link {}", welcomeText);
                }
            });
        }
        offlineButton = new JButton(getString("WelcomeDialog.Main.Actions.Offline"), SwingResources.icon(Icons.ARROW_RIGHT_CIRCLE.code(), IconSize.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        // Stays hidden until the showOffline shortcut reveals it.
        offlineButton.setVisible(false);
        offlineButton.addActionListener(e -> context.goTo(LegacyLicensePage.stateName));

        // This is bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut
        // works from any focused child. Both Ctrl+Alt+O and Meta+Alt+O are mapped.
        InputMap inputMap = context.getDialog().getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK), "showOffline");
        context.getDialog().getRootPane().getActionMap().put("showOffline", new ShowOfflineAction(this));

        final ValidationBuilder vb = new ValidationBuilder();
        // errorField receives server errors whose path matches no named field.
        validationFields.addAll(serialNumberValidator, errorField);

        buttonBar = vb
                .start()
                .enabledWhen(new SimpleBooleanProperty(false))
                .fields(validationFields)
                .build();

        initialized = true;
    }

    @Nonnull
    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    @Override
    public SerialNumberData getFormData() {
        // A new object is built on each call from the current trimmed value.
        return new SerialNumberData(getSerialNumber());
    }

    private String getSerialNumber() {
        return serialNumberProperty.getValue().trim();
    }


}
