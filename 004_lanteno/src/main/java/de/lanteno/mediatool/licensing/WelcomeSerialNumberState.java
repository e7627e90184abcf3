package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidatorBuilder;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.FontWeight;
import de.lanteno.swing.IconType;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.wizard.Action;
import de.lanteno.wizard.RoundedBorder;
import de.lanteno.ui.StateMachine;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.annotation.Nonnull;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Welcome form for entering a serial number. Subclasses fill the upper content panel. The form is
 * built once and the same panels are re-added on each render.
 */
public abstract class WelcomeSerialNumberState<C extends LicenseDialog<C>> extends BaseLicenseForm<C> implements HasSerialNumberFormData {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeSerialNumberState.class);

    private final String guideUrl;
    private boolean formBuilt = false;
    private JPanel contentPanel;
    private JPanel actionPanel;

    JButton offlineButton;
    private FieldValidator serialNumberValidator;
    private JButton activateButton;
    private Property<String> serialNumberProperty = new SimpleStringProperty("");
    private JXTextField serialNumberField;

    WelcomeSerialNumberState(String name, String title, Supplier<License> licenseSupplier, DataStore preferenceStore) {
        super(name, title, licenseSupplier, preferenceStore);
        guideUrl = Resources.formatText("de.lanteno.mediatool.userGuide.welcomeDialog");
    }

    /**
     * When coming back from the submit state, its server response is shown as validation errors.
     */
    @Override
    public void onEnter(StateMachine<C> context, Action<C> action) {
        context.getComponent().resetForm();
        context.getComponent().setBusy(false);

        if (action instanceof SerialNumberSubmitState) {
            showValidationErrors(((SerialNumberSubmitState) action).getResponse());
        }
    }

    /**
     * The offline button is hidden on every render. The only other way to the offline action is
     * the shortcut bound to ShowOfflineAction. Making activateButton the default button lets Enter
     * submit.
     */
    @Override
    public final boolean render(StateMachine<C> context) {
        final JPanel panel = context.getComponent().createContentPanel(true);

        if (!formBuilt) {
            initForm(context);
        }
        offlineButton.setVisible(false);
        panel.add(contentPanel, "span, pushy, ay top");
        panel.add(actionPanel, "newline, span");

        SwingUtilities.getRootPane(context.getComponent()).setDefaultButton(activateButton);

        return true;
    }

    /**
     * The guard and the flag keep the shortcuts, listeners and bindings from being added twice.
     */
    private void initForm(StateMachine<C> context) {
        if (formBuilt) {
            return;
        }

        formBuilt = true;

        // Alt+Ctrl+O and Alt+Meta+O trigger the offline action
        final InputMap inputMap = context.getComponent().getRootComponent().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK), "showOffline");
        context.getComponent().getRootComponent().getActionMap().put("showOffline", new ShowOfflineAction(this));

        contentPanel = new JPanel(new MigLayout(LayoutConstants.newLayout()
                .insets("" + DpiScaler.scale(30), String.valueOf(LayoutConstants.horizontalInset),
                        "" + DpiScaler.scale(30), String.valueOf(LayoutConstants.horizontalInset))
                .alignY("top")
                .fillY(),
                LayoutConstants.columns(11)));

        populateForm(context, contentPanel);

        actionPanel = new JPanel(new MigLayout(LayoutConstants.newLayout()
                .insets("" + DpiScaler.scale(18), String.valueOf(LayoutConstants.horizontalInset),
                        "" + DpiScaler.scale(25), String.valueOf(LayoutConstants.horizontalInset))
                .alignY("top")
                .fillY(),
                LayoutConstants.columns(11)));
        // The field is transparent and shares the panel colour, so it blends into the action
        // panel.
        final Color color = ThemeConstants.backgroundShades[2];
        actionPanel.setBackground(color);
        actionPanel.setBorder(new RoundedBorder(5, 1, true, true));

        final JLabel label = new JLabel(UI.toHtmlWithColor(Resources.getString("WelcomeDialog.SerialNumberForm.Text"), new Color(188, 188, 188), LayoutConstants.spanWidth(7)));
        actionPanel.add(label, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

        serialNumberField = new JXTextField();
        serialNumberField.setPrompt(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialNumberField.setName("serialNumber");
        serialNumberField.setOpaque(false);
        serialNumberField.setBackground(color);

        activateButton = new JButton(Resources.getString("WelcomeDialog.Buttons.Activate"));
        StyleClasses.addStyleClasses(activateButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        activateButton.addActionListener(e -> context.goTo(SerialNumberSubmitState.NAME));

        actionPanel.add(serialNumberField, "newline, span, skip 3, span, split, gapx 0, wmin " + LayoutConstants.spanWidth(4));
        actionPanel.add(activateButton, "gapx 0");

        Bindings2.bindText(serialNumberField, serialNumberProperty);

        // Activate is enabled for any non-empty text, including only whitespace. vetoTransition
        // catches that case as empty after trimming.
        Bindings2.bindEnabled(activateButton, Bindings.createBooleanBinding(() -> !Strings.isNullOrEmpty(serialNumberProperty.getValue()), serialNumberProperty));

        serialNumberValidator = new FieldValidator(serialNumberField, null);

        final ValidatorBuilder validatorBuilder = new ValidatorBuilder();
        validationFields.addAll(serialNumberValidator, errorField);
        final ValidationPanel pnlValidation = validatorBuilder.newPanel()
                .withCondition(new SimpleBooleanProperty(false))
                .withFields(validationFields)
                .build();
        pnlValidation.setOpaque(false);

        actionPanel.add(pnlValidation, "newline, skip 3, span");

        // Whether a guide link exists also decides where the offline button goes below.
        final boolean hasGuideLink = !Strings.isNullOrEmpty(guideUrl);
        if (hasGuideLink) {
            final JButton btnGuide = new JButton(Resources.getString("WelcomeDialog.Main.Help.Text"),
                    SwingResources.getIcon(IconType.QUESTION_CIRCLE.getGlyph(), FontWeight.REGULAR, ThemeConstants.accent)
            );
            StyleClasses.addStyleClasses(btnGuide, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            btnGuide.addActionListener((e) -> {
                try {
                    Desktop.getDesktop().browse(new URI(guideUrl));
                } catch (Exception ex) {
                    logger.warn("Could not parse and open link {}", guideUrl);
                }
            });
            actionPanel.add(btnGuide, "newline, skip 3, span, split, pushy, ay top");
        }

        offlineButton = new JButton(Resources.getString("WelcomeDialog.Main.Actions.Offline"),
                SwingResources.getIcon(IconType.ARROW_RIGHT_CIRCLE.getGlyph(), FontWeight.REGULAR, ThemeConstants.accent)
        );
        StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        offlineButton.setVisible(false);
        offlineButton.addActionListener((e) -> context.goTo(LegacyLicensePage.stateName));

        // With a guide link, the offline button shares its row; without one, it starts its own
        // row.
        actionPanel.add(offlineButton, hasGuideLink ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top");

        formBuilt = true;
    }

    protected abstract void populateForm(@Nonnull StateMachine<C> context, @Nonnull JPanel contentPanel);

    /**
     * Validates only the submit transition, and returning true blocks it. The trimmed serial is
     * cut to 60 characters, e.g. 65 become the first 60. The cut value is written back so the
     * field shows what is submitted. Then it is checked for being empty and against
     * SerialNumberFormat.PATTERN.
     */
    @Override
    public boolean vetoTransition(StateMachine<C> context, Action<C> action) {
        if (!action.getName().equals(SerialNumberSubmitState.NAME)) {
            return false;
        }

        validationFields.forEach(FieldValidator::reset);

        String serialNumber = getSerialNumber();
        if (serialNumber.length() > 60) {
            serialNumber = serialNumber.substring(0, 60);
            serialNumberProperty.setValue(serialNumber);
        }

        if (Strings.isNullOrEmpty(serialNumber)) {
            serialNumberValidator.showError(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            serialNumberField.requestFocusInWindow();

            return true;
        } else if (!SerialNumberFormat.PATTERN.matcher(serialNumber).matches()) {
            serialNumberValidator.showError(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialNumberField.requestFocusInWindow();

            return true;
        }

        return false;
    }

    /**
     * Trimmed, so surrounding whitespace never reaches validation or the request.
     */
    private String getSerialNumber() {
        return serialNumberProperty.getValue().trim();
    }

    @Override
    public SerialNumberData getFormData() {
        return new SerialNumberData(getSerialNumber());
    }
}
