/*
 * Base welcome-wizard state that asks for a serial number and validates it before the submit
 * transition. The form is built once, on first render, into two cached panels: a subclass fills
 * the upper content panel, and this class builds the action panel. The action panel holds the
 * serial field, the activate button, validation messages and optional guide and offline buttons.
 * The activate button moves to SerialNumberSubmitState, and canExit blocks that move when the
 * serial is empty or malformed. When the submit state returns here, onEnter shows its response
 * errors, and getFormData hands the trimmed serial to other states.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.RoundedBorder;
import de.lanteno.ui.State;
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
import javafx.beans.value.ObservableValue;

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

public abstract class WelcomeSerialNumberState<C extends LicenseDialog<C>> extends BaseLicenseForm<C> implements HasSerialNumberFormData {
    private static final Logger logger = LoggerFactory.getLogger(WelcomeSerialNumberState.class);

    private final String guideUrl;
    /**
     * Guards initForm so the panels, key bindings and validators are created only once per state
     * instance.
     */
    private boolean formBuilt = false;
    private JPanel contentPanel;
    private JPanel actionPanel;

    JButton offlineButton;
    private ValidationMessage serialNumberValidator;
    private JButton activateButton;
    /**
     * Holds the field's text through a binding. It starts empty, so the activate button starts
     * disabled.
     */
    private Property<String> serialNumberProperty = new SimpleStringProperty("");
    private JXTextField serialNumberField;

    WelcomeSerialNumberState(String name, String title, Supplier<License> licenseSupplier, DataStore preferenceStore) {
        super(name, title, licenseSupplier, preferenceStore);
        guideUrl = Resources.findString("de.lanteno.mediatool.userGuide.welcomeDialog");
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> action) {
        context.getComponent().resetAndHideNext();
        context.getComponent().setGlassPaneVisible(false);

        // Coming back from a submit attempt, the server response is turned into field errors.
        if (action instanceof SerialNumberSubmitState) {
            showResponseErrors(((SerialNumberSubmitState<?>) action).getResponse());
        }
    }

    @Override
    public final boolean needsRepaint(StateMachine<C> context) {
        // The panels built once are added again, on every call, to the panel returned here.
        final JPanel panel = context.getComponent().prepareContent(true);

        if (!formBuilt) {
            initForm(context);
        }
        // Hidden again on every render, whatever made it visible before.
        offlineButton.setVisible(false);
        panel.add(contentPanel, "span, pushy, ay top");
        panel.add(actionPanel, "newline, span");

        // Makes Enter press the activate button while this state is shown.
        SwingUtilities.getRootPane(context.getComponent()).setDefaultButton(activateButton);

        return true;
    }

    private void initForm(StateMachine<C> context) {
        if (formBuilt) {
            return;
        }

        // Set before building, so the guard holds even if building throws partway.
        formBuilt = true;

        // Alt+Ctrl+O and Alt+Meta+O trigger the offline action
        final InputMap inputMap = context.getComponent().getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "showOffline");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK), "showOffline");
        // The action is registered on the root pane, and nothing here removes it when the state is
        // left.
        context.getComponent().getRootPane().getActionMap().put("showOffline", new ShowOfflineAction(this));

        contentPanel = new JPanel(new MigLayout(LayoutConstants.createLayout()
                .insets("" + DpiScaler.scale(30), String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP)),
                        "" + DpiScaler.scale(30), String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP)))
                .alignY("top")
                .fillY(),
                LayoutConstants.createRowsSpec(11)));

        // Subclasses fill the content panel here, before the action panel exists.
        populateForm(context, contentPanel);

        actionPanel = new JPanel(new MigLayout(LayoutConstants.createLayout()
                .insets("" + DpiScaler.scale(18), String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP)),
                        "" + DpiScaler.scale(25), String.valueOf(DpiScaler.scale(LayoutConstants.ROW_GAP)))
                .alignY("top")
                .fillY(),
                LayoutConstants.createRowsSpec(11)));
        final Color color = ThemeConstants.DARKER_GRAY;
        actionPanel.setBackground(color);
        actionPanel.setBorder(new RoundedBorder(1, true));

        // Wrapped to seven column spans so the text fits the action panel's width.
        final JLabel label = new JLabel(UI.toWrappedHtml(Resources.getText("WelcomeDialog.SerialNumberForm.Text"), LayoutConstants.spanWidth(7)));
        label.setForeground(new Color(188, 188, 188));
        actionPanel.add(label, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

        serialNumberField = new JXTextField();
        serialNumberField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
        serialNumberField.setName("serialNumber");
        serialNumberField.setOpaque(false);
        serialNumberField.setBackground(color);

        activateButton = new JButton(Resources.getText("WelcomeDialog.Buttons.Activate"));
        StyleClasses.addStyleClasses(activateButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
        activateButton.addActionListener(e -> context.transitionTo(SerialNumberSubmitState.NAME));

        // "split" puts the field and the activate button in one cell. The field is at least four
        // spans wide, and gapx 0 joins the two with no gap, matching the button's segment style
        // classes.
        actionPanel.add(serialNumberField, "newline, span, skip 3, span, split, gapx 0, wmin " + LayoutConstants.spanWidth(4));
        actionPanel.add(activateButton, "gapx 0");

        // The field's text reaches serialNumberProperty, which getSerialNumber and canExit read.
        Bindings2.textBinding(serialNumberField, serialNumberProperty);

        // Enabled while the raw text is non-empty. Text of only spaces still enables it; canExit
        // then trims that to empty and reports NotEmpty.
        Bindings2.componentEnabledBinding(activateButton, Bindings.createBooleanBinding(() -> !Strings.isNullOrEmpty(serialNumberProperty.getValue()), serialNumberProperty));

        serialNumberValidator = new ValidationMessage(serialNumberField, null);

        // validatedFields and generalError come from BaseLicenseForm, and canExit clears all of
        // them before checking again.
        validatedFields.addAll(serialNumberValidator, generalError);
        final ValidationPanel pnlValidation = new ValidationContextFactory().createModule()
                .setUpdating((ObservableValue) new SimpleBooleanProperty(false))
                .setMessages(validatedFields)
                .create();
        pnlValidation.setOpaque(false);

        actionPanel.add(pnlValidation, "newline, skip 3, span");

        // The guide button exists only when the user-guide resource is non-empty.
        final boolean hasGuideLink = !Strings.isNullOrEmpty(guideUrl);
        if (hasGuideLink) {
            final JButton btnGuide = new JButton(Resources.getText("WelcomeDialog.Main.Help.Text"),
                    SwingResources.getIcon(IconName.QUESTION_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.ACCENT)
            );
            StyleClasses.addStyleClasses(btnGuide, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
            btnGuide.addActionListener((e) -> {
                try {
                    Desktop.getDesktop().browse(new URI(guideUrl));
                } catch (Exception ex) {
                    // A malformed URL or a failed browser launch is only logged.
                    logger.warn("Could not parse and open link {}", guideUrl);
                }
            });
            actionPanel.add(btnGuide, "newline, skip 3, span, split, pushy, ay top");
        }

        offlineButton = new JButton(Resources.getText("WelcomeDialog.Main.Actions.Offline"),
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.ACCENT)
        );
        StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        offlineButton.setVisible(false);
        // A click leaves for LegacyLicensePage.
        offlineButton.addActionListener((e) -> context.transitionTo(LegacyLicensePage.NAME));

        // With a guide button present, the offline button shares its row; otherwise it starts its
        // own top-aligned row.
        actionPanel.add(offlineButton, hasGuideLink ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top");

        formBuilt = true;
    }

    /**
     * Called once from initForm with the empty content panel; implementations add the upper part
     * of the form.
     */
    protected abstract void populateForm(@Nonnull StateMachine<C> context, @Nonnull JPanel contentPanel);

    /**
     * Validates only the submit transition, and returning true blocks it. The trimmed serial is
     * cut to 60 characters, e.g. 65 become the first 60. The cut value is written back so the
     * field shows what is submitted. Then it is checked for being empty and against
     * SerialNumberFormat.serialPattern.
     */
    @Override
    public boolean canExit(StateMachine<C> context, State<C> action) {
        // Returning false lets every other transition, such as moving to the offline page, pass
        // without checks.
        if (!action.getName().equals(SerialNumberSubmitState.NAME)) {
            return false;
        }

        // Clearing first keeps messages from an earlier attempt or server response from lingering.
        validatedFields.forEach(ValidationMessage::clear);

        String serialNumber = getSerialNumber();
        // Only when the input is over 60 characters is the trimmed value written back, so the
        // property then loses surrounding spaces too. Shorter input keeps its spaces in the
        // property and is trimmed only when read.
        if (serialNumber.length() > 60) {
            serialNumber = serialNumber.substring(0, 60);
            serialNumberProperty.setValue(serialNumber);
        }

        if (Strings.isNullOrEmpty(serialNumber)) {
            serialNumberValidator.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
            // Focus returns to the field so the user can correct it at once.
            serialNumberField.requestFocusInWindow();

            return true;
        } else if (!SerialNumberFormat.serialPattern.matcher(serialNumber).matches()) {
            serialNumberValidator.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
            serialNumberField.requestFocusInWindow();

            return true;
        }

        return false;
    }

    private String getSerialNumber() {
        // Every read trims, so surrounding spaces never reach validation or the submitted data.
        return serialNumberProperty.getValue().trim();
    }

    @Override
    public DialogState getFormData() {
        // The submitted data carries the same trimmed, possibly cut, value that canExit checked.
        return new DialogState(getSerialNumber());
    }
}
