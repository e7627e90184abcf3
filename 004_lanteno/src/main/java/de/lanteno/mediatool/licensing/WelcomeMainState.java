package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.DialogEvents;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.FieldValidation;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelBuilder;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.GridLayouts;
import de.lanteno.swing.IconGlyph;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.util.UiScale;
import de.lanteno.ui.RoundedBorder;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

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
 * Main welcome page: serial number entry, optional user guide link, hidden offline activation
 * button and free-trial button.
 */
public class WelcomeMainState extends BaseLicenseForm<WelcomeDialog> implements HasSerialNumberFormData {

  public static final String STATE_NAME = WelcomeMainState.class.getSimpleName();

  private static final Logger LOG = LoggerFactory.getLogger(WelcomeMainState.class);

  private final SwingApplication licenseService;

  private final LicenseService licenseStore;

  private final String serialNumber;

  private final String freeTrialState;

  private final String userGuideUrl;

  private boolean built = false;

  private JPanel trialPanel;
  private JPanel mainPanel;
  JButton offlineButton;

  private FieldValidation serialNumberValidation;
  private JButton activateButton;
  /**
   * Bound to the text field. The activate button's enabled state and validation both read from it.
   */
  private Property<String> serialNumberProperty = new SimpleStringProperty("");
  private JXTextField serialNumberField;
  private SerialNumberFormData nextState;

  WelcomeMainState(
      Supplier<License> licenseState, DataStore stateStore,
      SwingApplication licenseService, LicenseService licenseStore, String serialNumber,
      String freeTrialState
  ) {
    super(STATE_NAME, "Welcome Dialog", licenseState, stateStore);

    this.licenseService = licenseService;
    this.licenseStore = licenseStore;
    this.serialNumber = serialNumber;
    this.freeTrialState = freeTrialState;

    userGuideUrl = Resources.getUrl("de.lanteno.mediatool.userGuide.welcomeDialog");

    addTransition(DialogEvents.CONFIRM, SerialNumberSubmitState.NAME);

  }

  /**
   * Runs on every arrival. The layout is reset and busy cleared before a re-trial request or error
   * display can change them.
   */
  @Override
  public void onTransition(StateMachine<WelcomeDialog> context,
      State<WelcomeDialog> fState) {

    WelcomeDialog dialog = context.getOwner();
    dialog.resetLayout();
    dialog.setBusy(false);

    // only request a re-trial when not coming back from a serial number submission
    if (!(fState instanceof SerialNumberSubmitState)) {

      WelcomeDialog.requestReTrial(context, dialog.getHardwareId(), dialog.getHardwareModel()
          , dialog.getHostname(), licenseService.getVersionInfo(), serialNumber, licenseStore, true
      );

    }
    // The submit state carries the server's answer, so its errors are shown on this form.
    if (fState instanceof SerialNumberSubmitState) {
      showValidationErrors(((SerialNumberSubmitState)fState).getResponse());
    }

  }

  @Override
  public boolean onEnter(StateMachine<WelcomeDialog> context) {
    JPanel root = context.getOwner().prepareContentPanel(true);
    // Panels are built once and added again to the freshly prepared content panel on every entry.
    if (!built) {
      buildUi(context);
    }
    // The offline button is hidden again on every entry, even if the shortcut revealed it earlier.
    offlineButton.setVisible(false);

    root.add(mainPanel, "span, pushy, ay top");
    root.add(trialPanel, "newline, span");

    // Enter triggers Activate whenever this page is shown.
    SwingUtilities.getRootPane(context.getOwner()).setDefaultButton(activateButton);

    return true;
  }

  private void buildUi(StateMachine<WelcomeDialog> context) {

    if (built) {
      return;
    }

    // Set before any component is created, so a nested call returns early and nothing is built
    // twice.
    built = true;

    InputMap inputMap = context.getOwner().getRootComponent().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // Both Ctrl+Alt+O and Meta+Alt+O are bound, so the shortcut works with either modifier layout.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "showOffline");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "showOffline");
    context.getOwner().getRootComponent().getActionMap().put("showOffline", new OfflineAction(this));

    mainPanel = new JPanel(new MigLayout(
        GridLayouts.layoutConstraints()
            .insets(UiScale.scale(30) + "", GridLayouts.INSET + "", UiScale.scale(25) + "", GridLayouts.INSET + "")
            .alignY("top")
            .fillY()
        , GridLayouts.columns(11)));

    JLabel headline = new JLabel("<html>" + Resources.getString("WelcomeDialog.Main.Headline") + "</html>");

    headline.setFont(ThemeConstants.HEADLINE_FONT);

    mainPanel.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);

    JLabel registerLicense = new JLabel("<html>" + Resources.getString("WelcomeDialog.Main.Register.Text") + "</html>");
    mainPanel.add(registerLicense, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

    serialNumberField = new JXTextField();
    serialNumberField.setPrompt(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
    serialNumberField.setName("serialNumber");

    activateButton = new JButton(Resources.getString("WelcomeDialog.Buttons.Activate"));
    StyleClasses.addStyleClasses(activateButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED,
        StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
    activateButton.addActionListener(e -> context.transitionTo(SerialNumberSubmitState.NAME));

    mainPanel.add(serialNumberField, "newline, span, skip 3, span, split, gapx 0, wmin " + GridLayouts.fieldWidth(4));
    mainPanel.add(activateButton, "gapx 0");

    Bindings2.bindText(serialNumberField, serialNumberProperty);

    // Enabled for any non-empty text, including whitespace only. validate trims and catches that
    // case.
    Bindings2.bindEnabled(activateButton, (Bindings
        .createBooleanBinding(() -> !Strings.isNullOrEmpty(serialNumberProperty.getValue())
            , serialNumberProperty)));

    serialNumberValidation = new FieldValidation(serialNumberField, null);

    ValidationPanelBuilder validation = new ValidationPanelBuilder();

    // These fields feed the page validation panel, and validate clears all of them before checking
    // again.
    validationFields.addAll(new FieldValidation[] {serialNumberValidation, errorField});

    ValidationPanel pageValidation = validation.builder().withBusyProperty(new SimpleBooleanProperty(false))
        .withFields(validationFields).build();

    mainPanel.add(pageValidation, "newline, skip 3, span");

    boolean showUserGuideLink = !Strings.isNullOrEmpty(userGuideUrl);

    if (showUserGuideLink) {

      JButton helpLink = new JButton(Resources.getString("WelcomeDialog.Main.Help.Text"), SwingResources
          .icon(IconGlyph.QUESTION_CIRCLE.getCode(), IconStyle.REGULAR,
              ThemeConstants.LIGHT_GRAY));
      StyleClasses.addStyleClasses(helpLink, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
      helpLink.addActionListener(e -> {
        try {
          Desktop.getDesktop().browse(new URI(userGuideUrl));
        } catch (Exception ex) {
          LOG.warn("Could not parse and open link {}", userGuideUrl);
        }
      });

      mainPanel.add(helpLink, "newline, skip 3, span, split");
    }

    offlineButton = new JButton(Resources.getString("WelcomeDialog.Main.Actions.Offline"), SwingResources
        .icon(IconGlyph.ARROW_RIGHT_CIRCLE.getCode(), IconStyle.REGULAR,
            ThemeConstants.LIGHT_GRAY));
    StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
    offlineButton.setVisible(false);
    offlineButton.addActionListener(e -> context.transitionTo(LegacyLicensePage.stateName));

    // With the help link present the offline button shares its row, 15 scaled px to the right.
    // Otherwise it starts its own row.
    mainPanel.add(offlineButton, showUserGuideLink ? "gapleft " + UiScale.scale(15) : "newline, skip 3, span");

    trialPanel = new JPanel(new MigLayout(
        GridLayouts.layoutConstraints()
            .insets(UiScale.scale(18) + "", GridLayouts.INSET + "", UiScale.scale(32) + "", GridLayouts.INSET + "")
            .alignY("top")
            .fillY()
        , GridLayouts.columns(11)));

    Color trialPanelBackground = ThemeConstants.BACKGROUNDS[2];

    trialPanel.setBackground(trialPanelBackground);
    trialPanel.setBorder(new RoundedBorder(5, 1, true, true));

    JLabel startTrial = new JLabel(
        "<html><span style=\"color: #bcbcbc;\">" + Resources.getString("WelcomeDialog.Main.Trial.Text") + "</span></html>");
    trialPanel.add(startTrial, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

    JButton actiavteTrial = new JButton(Resources.getString("WelcomeDialog.Main.Actions.FreeTrial"));
    StyleClasses.addStyleClasses(actiavteTrial, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
    actiavteTrial.addActionListener(e -> context.transitionTo(freeTrialState));
    trialPanel.add(actiavteTrial, "newline, skip 3, span, split");

    built = true;
  }

  /**
   * Returns true when an error is shown and the page must stay. False means the form data is
   * ready.
   */
  @Override
  public boolean validate(StateMachine<WelcomeDialog> context, State<WelcomeDialog> previous) {

    // Coming from any state other than the submit state, the preconfigured serial number is passed
    // on without checking the field.
    if (!previous.getName().equals(SerialNumberSubmitState.NAME)) {

      nextState = new SerialNumberFormData(serialNumber);
      return false;
    }

    // Old messages are cleared so only the errors of this check remain.
    validationFields.forEach(FieldValidation::clear);

    String trimmedSerialNumber = getSerialNumber();
    // Counted after trimming. A 75-character entry keeps its first 60 characters, and the field is
    // updated to show the cut value.
    int MAX_CHAR = 60;
    if (trimmedSerialNumber.length() > MAX_CHAR) {
      trimmedSerialNumber = trimmedSerialNumber.substring(0, MAX_CHAR);
      serialNumberProperty.setValue(trimmedSerialNumber);
    }

    // Also catches whitespace-only input, since getSerialNumber trims it to an empty string.
    if (Strings.isNullOrEmpty(trimmedSerialNumber)) {
      serialNumberValidation.showError(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
      serialNumberField.requestFocusInWindow();
      return true;

    }
    // The format check is applied only to non-empty input of at most 60 characters.
    if (!SerialNumberFormat.SERIAL_NUMBER_PATTERN.matcher(trimmedSerialNumber).matches()) {

      serialNumberValidation.showError(Resources.getString("LicenseDialog.RegisterForm.SerialNumber.Valid"));
      serialNumberField.requestFocusInWindow();

      return true;
    }

    // Read again from the property, so the value includes any cut to 60 characters.
    nextState = new SerialNumberFormData(getSerialNumber());

    return false;
  }

  /**
   * Surrounding whitespace is never part of the serial number.
   */
  private String getSerialNumber() {
    return serialNumberProperty.getValue().trim();
  }


  @Override
  public SerialNumberFormData getFormData() {

    return nextState;
  }

}
