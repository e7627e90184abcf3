/*
 * Main welcome page: a serial number field with an Activate button, an optional user-guide link, a
 * hidden offline-license button, and a panel offering a free trial. The UI is built lazily on the
 * first repaint and reused afterwards. Each repaint re-attaches the same panels to the dialog's
 * freshly prepared content area. Activate moves to SerialNumberSubmitState, which calls canExit
 * here to validate the field and fix the form data returned by getFormData. Entering the page from
 * anywhere except that submit state first asks the server for a re-trial. Coming back from it
 * shows the submission's errors.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.license.LicenseManager;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.async.DpiScaler;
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
import javafx.beans.value.ObservableValue;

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

public class WelcomeMainState extends BaseLicenseForm<WelcomeDialog> implements HasSerialNumberFormData {

  public static final String STATE_NAME = WelcomeMainState.class.getSimpleName();

  private static final Logger LOG = LoggerFactory.getLogger(WelcomeMainState.class);

  private final SwingApplication licenseService;

  private final LicenseManager licenseStore;

  private final String serialNumber;

  private final String freeTrialState;

  private final String userGuideUrl;

  /**
   * Guards buildUi so that the components, bindings and key mappings are created only once per
   * state instance.
   */
  private boolean built = false;

  private JPanel trialPanel;
  private JPanel mainPanel;
  /**
   * Package-visible so that OfflineAction can reveal it; it is hidden by default.
   */
  JButton offlineButton;

  private ValidationMessage serialNumberValidation;
  private JButton activateButton;
  /**
   * Single source of the typed serial number; the text field, the Activate button's enabled flag
   * and canExit all go through it.
   */
  private Property<String> serialNumberProperty = new SimpleStringProperty("");
  private JXTextField serialNumberField;
  /**
   * Filled by canExit and read by getFormData; it stays null until canExit has run.
   */
  private DialogState nextState;

  WelcomeMainState(
      Supplier<License> licenseState, DataStore stateStore,
      SwingApplication licenseService, LicenseManager licenseStore, String serialNumber,
      String freeTrialState
  ) {
    super(STATE_NAME, "Welcome Dialog", licenseState, stateStore);

    this.licenseService = licenseService;
    this.licenseStore = licenseStore;
    this.serialNumber = serialNumber;
    this.freeTrialState = freeTrialState;

    // May be null or empty; in that case buildUi leaves out the help link.
    userGuideUrl = Resources.findString("de.lanteno.mediatool.userGuide.welcomeDialog");

    // The dialog's OK key is routed to the same submit state as the Activate button.
    addTransition(AnalyticsDialog.okKey, SerialNumberSubmitState.NAME);

  }

  /**
   * Re-entry after a submission skips the re-trial request and shows the submission's response
   * errors; every other entry requests a re-trial with failure dialogs enabled.
   */
  @Override
  public void onEnter(StateMachine<WelcomeDialog> context,
      State<WelcomeDialog> fState) {

    WelcomeDialog dialog = context.getComponent();
    dialog.resetAndHideNext();
    dialog.setGlassPaneVisible(false);

    // only request a re-trial when not coming back from a serial number submission
    if (!(fState instanceof SerialNumberSubmitState)) {

      WelcomeDialog.requestRetrialSignup(context, dialog.getHardwareId(), dialog.getMachineModel()
          , licenseService.createWindow(), serialNumber, licenseStore, true
      );

    }
    if (fState instanceof SerialNumberSubmitState) {
      showResponseErrors(((SerialNumberSubmitState<?>)fState).getResponse());
    }

  }

  /**
   * Called on every display of the page. The content area is prepared afresh, so the prebuilt
   * panels are added again each time. The offline button is re-hidden, which means the shortcut
   * must be pressed again after each return to this page.
   */
  @Override
  public boolean needsRepaint(StateMachine<WelcomeDialog> context) {
    JPanel root = context.getComponent().prepareContent(true);
    if (!built) {
      buildUi(context);
    }
    offlineButton.setVisible(false);

    root.add(mainPanel, "span, pushy, ay top");
    root.add(trialPanel, "newline, span");

    // Makes Enter in the dialog trigger Activate.
    SwingUtilities.getRootPane(context.getComponent()).setDefaultButton(activateButton);

    return true;
  }

  private void buildUi(StateMachine<WelcomeDialog> context) {

    if (built) {
      return;
    }

    built = true;

    // Ctrl+Alt+O and Meta+Alt+O both map to the same action, which covers the usual modifier on
    // each platform. They are bound on the root pane so they work wherever focus is inside the
    // dialog.
    InputMap inputMap = context.getComponent().getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "showOffline");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "showOffline");
    context.getComponent().getRootPane().getActionMap().put("showOffline", new OfflineAction(this));

    mainPanel = new JPanel(new MigLayout(
        LayoutConstants.createLayout()
            .insets(DpiScaler.scale(30) + "", DpiScaler.scale(LayoutConstants.ROW_GAP) + "", DpiScaler.scale(25) + "", DpiScaler.scale(LayoutConstants.ROW_GAP) + "")
            .alignY("top")
            .fillY()
        , LayoutConstants.createRowsSpec(11)));

    JLabel headline = new JLabel("<html>" + Resources.getText("WelcomeDialog.Main.Headline") + "</html>");

    headline.setFont(ThemeConstants.FONT_LARGE);

    mainPanel.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog.largeGap);

    JLabel registerLicense = new JLabel("<html>" + Resources.getText("WelcomeDialog.Main.Register.Text") + "</html>");
    mainPanel.add(registerLicense, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

    serialNumberField = new JXTextField();
    serialNumberField.setPrompt(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Placeholder"));
    serialNumberField.setName("serialNumber");

    activateButton = new JButton(Resources.getText("WelcomeDialog.Buttons.Activate"));
    StyleClasses.addStyleClasses(activateButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED,
        StyleClass.BUTTON_SEGMENT, StyleClass.LAST);
    activateButton.addActionListener(e -> context.transitionTo(SerialNumberSubmitState.NAME));

    mainPanel.add(serialNumberField, "newline, span, skip 3, span, split, gapx 0, wmin " + LayoutConstants.spanWidth(4));
    mainPanel.add(activateButton, "gapx 0");

    // Two-way text binding, so that canExit's truncation written to the property is reflected in
    // the field.
    Bindings2.textBinding(serialNumberField, serialNumberProperty);

    // Activate is enabled only while the property is neither null nor empty. Whitespace alone
    // still enables it, and canExit rejects that after trimming.
    Bindings2.componentEnabledBinding(activateButton, (Bindings
        .createBooleanBinding(() -> !Strings.isNullOrEmpty(serialNumberProperty.getValue())
            , serialNumberProperty)));

    serialNumberValidation = new ValidationMessage(serialNumberField, null);


    // These messages are cleared at the start of every validation in canExit.
    validatedFields.addAll(serialNumberValidation, generalError);

    ValidationPanel pageValidation = new ValidationContextFactory().createModule()
        .setUpdating((ObservableValue) new SimpleBooleanProperty(false))
        .setMessages(validatedFields).create();

    mainPanel.add(pageValidation, "newline, skip 3, span");

    boolean showUserGuideLink = !Strings.isNullOrEmpty(userGuideUrl);

    if (showUserGuideLink) {

      JButton helpLink = new JButton(Resources.getText("WelcomeDialog.Main.Help.Text"), SwingResources
          .getIcon(IconName.QUESTION_CIRCLE.onHoverStart(), Size.REGULAR,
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

    offlineButton = new JButton(Resources.getText("WelcomeDialog.Main.Actions.Offline"), SwingResources
        .getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR,
            ThemeConstants.LIGHT_GRAY));
    StyleClasses.addStyleClasses(offlineButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
    offlineButton.setVisible(false);
    offlineButton.addActionListener(e -> context.transitionTo(LegacyLicensePage.NAME));

    // With a help link the offline button sits on the same row, 15 scaled pixels to its right;
    // without one it starts a new row in the same column.
    mainPanel.add(offlineButton, showUserGuideLink ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span");

    trialPanel = new JPanel(new MigLayout(
        LayoutConstants.createLayout()
            .insets(DpiScaler.scale(18) + "", DpiScaler.scale(LayoutConstants.ROW_GAP) + "", DpiScaler.scale(32) + "", DpiScaler.scale(LayoutConstants.ROW_GAP) + "")
            .alignY("top")
            .fillY()
        , LayoutConstants.createRowsSpec(11)));

    Color trialPanelBackground = ThemeConstants.DARKER_GRAY;

    trialPanel.setBackground(trialPanelBackground);
    trialPanel.setBorder(new RoundedBorder(1, true));

    JLabel startTrial = new JLabel(
        "<html><span style=\"color: #bcbcbc;\">" + Resources.getText("WelcomeDialog.Main.Trial.Text") + "</span></html>");
    trialPanel.add(startTrial, "newline, skip 3, span, gapbottom " + LicenseDialog.smallGap);

    JButton actiavteTrial = new JButton(Resources.getText("WelcomeDialog.Main.Actions.FreeTrial"));
    StyleClasses.addStyleClasses(actiavteTrial, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
    // freeTrialState is chosen by WelcomeDialog, so this button leads either to the anonymous form
    // or to the full trial sign-up.
    actiavteTrial.addActionListener(e -> context.transitionTo(freeTrialState));
    trialPanel.add(actiavteTrial, "newline, skip 3, span, split");

    built = true;
  }

  /**
   * When the previous state is not the submit state, the configured serialNumber becomes the form
   * data and the method returns false without validating. Otherwise the field is trimmed, capped
   * and checked. A failed check marks the field, focuses it and returns true; a passing value
   * becomes the form data and the method returns false.
   */
  @Override
  public boolean canExit(StateMachine<WelcomeDialog> context, State<WelcomeDialog> previous) {

    if (!previous.getName().equals(SerialNumberSubmitState.NAME)) {

      nextState = new DialogState(serialNumber);
      return false;
    }

    validatedFields.forEach(ValidationMessage::clear);

    String trimmedSerialNumber = getSerialNumber();
    // Input longer than 60 characters is cut to its first 60, and the cut value is written back so
    // the field shows what will be checked. For example, 75 characters become the first 60.
    int MAX_CHAR = 60;
    if (trimmedSerialNumber.length() > MAX_CHAR) {
      trimmedSerialNumber = trimmedSerialNumber.substring(0, MAX_CHAR);
      serialNumberProperty.setValue(trimmedSerialNumber);
    }

    // Empty here means the field held nothing or only whitespace, because getSerialNumber trims
    // it.
    if (Strings.isNullOrEmpty(trimmedSerialNumber)) {
      serialNumberValidation.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.NotEmpty"));
      serialNumberField.requestFocusInWindow();
      return true;

    }
    // The pattern is checked only after the length cap, so a long string with a valid prefix is
    // tested on its first 60 characters.
    if (!SerialNumberFormat.serialPattern.matcher(trimmedSerialNumber).matches()) {

      serialNumberValidation.error(Resources.getText("LicenseDialog.RegisterForm.SerialNumber.Valid"));
      serialNumberField.requestFocusInWindow();

      return true;
    }

    // Read again from the property, so this is the trimmed value after any truncation above.
    nextState = new DialogState(getSerialNumber());

    return false;
  }

  /**
   * Leading and trailing whitespace are dropped; inner spaces are kept and left to the pattern
   * check.
   */
  private String getSerialNumber() {
    return serialNumberProperty.getValue().trim();
  }


  /**
   * Returns whatever the last canExit call stored, or null if canExit has not run yet.
   */
  @Override
  public DialogState getFormData() {

    return nextState;
  }

}
