/*
 * Base dialog for the licensing wizard. It gathers machine details once, builds license requests,
 * runs license reactivation against the license service, and switches the button layout for the
 * states it hosts. The constructor adds three buttons of its own, each firing a fixed transition
 * into the wizard's state context. It also collects the hardware id, the model and a base64
 * hostname, and falls back or logs when a native lookup fails. reactivateLicense posts
 * asynchronously and moves stateContext to a success, unchanged, error or no-connection state
 * depending on the result.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import de.lanteno.app.actions.ActionRegistry;
import de.lanteno.app.license.LicenseService;
import de.lanteno.license.License;
import de.lanteno.base.Pair;
import de.lanteno.base.VersionInfo;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.system.HardwareUuid;
import de.lanteno.jni.system.SystemInfo;
import de.lanteno.media.components.rest.InvalidResponseException;
import de.lanteno.media.components.rest.RestClient;
import de.lanteno.media.components.rest.RestErrorLogger;
import de.lanteno.media.components.rest.ServerErrorException;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.analytics.AnalyticsTracker;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.InfoLabel;
import de.lanteno.swing.dialog.ButtonSide;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.util.EdtFutures;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.wizard.Transition;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog<C extends LicenseDialog<C>> extends ButtonDialog<Void, C> {
    /**
     * Scaled through DpiScaler so gaps keep their proportions on high-DPI screens; other states
     * use these for layout gaps.
     */
    public static final int smallGap = DpiScaler.scale(4);
    public static final int largeGap = DpiScaler.scale(12);
    /**
     * leftButton fires this transition, rightButton fires secondaryButtonTransition and
     * secondaryLeftButton fires secondaryLeftButtonTransition. The active state maps each one to a
     * target.
     */
    static final Transition leftButtonTransition = Transition.of("LeftButtonTransition");
    static final Transition secondaryButtonTransition = Transition.of("SecondaryButtonTransition");
    static final Transition secondaryLeftButtonTransition = Transition.of("SecondaryLeftButtonTransition");

    /**
     * Read only by resolveState: expired trials issued before this instant are reported as having
     * no license.
     */
    private static final Instant trialSignupCutoff = ZonedDateTime.of(2018, Month.NOVEMBER.getValue(), 8, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();
    private static final Logger logger = LoggerFactory.getLogger(LicenseDialog.class);

    @Nonnull
    private final LicenseService licenseStore;
    private final JButton rightButton;
    private final JButton leftButton;
    private final JButton secondaryLeftButton;
    /**
     * Fixed for the dialog's lifetime; it is sent in reactivation requests and shown by
     * createUdidLabel.
     */
    private final String hardwareId;
    private final boolean hasEditions;
    private final VersionInfo appVersion;

    /**
     * Not final because these are set inside try blocks. hostname stays null if its lookup throws,
     * while hardwareModel falls back to an empty string.
     */
    private String hardwareModel;
    private String hostname;

    LicenseDialog(@Nonnull final ActionRegistry actionRegistry,
                  @Nonnull final LicenseService licenseStore,
                  @Nonnull final AnalyticsTracker analyticsTracker,
                  final Window owner,
                  final String titleKey,
                  final int width,
                  final Dialog.ModalityType modality,
                  final ButtonType... dialogButtons) {
        super(analyticsTracker, owner, titleKey, width, modality, dialogButtons);

        this.licenseStore = licenseStore;

        rightButton = new JButton();
        // Each own button only fires its transition, and the active state decides what that
        // transition does.
        rightButton.addActionListener(e -> stateContext.fire(secondaryButtonTransition));
        addButtonWithConstraints(rightButton, ButtonSide.RIGHT, cc -> cc.tag("next"));

        leftButton = new JButton();
        leftButton.addActionListener(e -> stateContext.fire(leftButtonTransition));
        addButton(leftButton, ButtonSide.LEFT);

        secondaryLeftButton = new JButton();
        secondaryLeftButton.addActionListener(e -> stateContext.fire(secondaryLeftButtonTransition));
        addButton(secondaryLeftButton, ButtonSide.LEFT);

        hasEditions = Resources.getBoolean("de.lanteno.mediatool.hasEditions");

        appVersion = actionRegistry.getAppVersion();

        this.hardwareId = HardwareUuid.get().toString();

        try (final SystemInfo info = SystemInfo.open()) {
            // Joins the trimmed, non-empty parts with ": ". For example, "Model X" and "X1" give
            // "Model X: X1", and "Model X" with an empty identifier gives "Model X". Any exception
            // leaves hardwareModel unset.
            hardwareModel = Stream.of(info.getModelName(), info.getModelIdentifier()).map(String::trim).filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.joining(": "));
        } catch (Exception e) {
            logger.warn("Couldn't get machine model", e);
        }

        // Covers the exception path, so the getter and the requests get an empty string instead of
        // null.
        if (hardwareModel == null) {
            hardwareModel = "";
        }
        logger.debug("Hardware model is {}", hardwareModel);

        try {
            final String localHostname = STDLib.getHostname();
            if (localHostname != null) {
                // The hostname is sent base64-encoded
                hostname = BaseEncoding.base64().encode(localHostname.trim().getBytes(StandardCharsets.UTF_8));
            } else {
                // A missing hostname is sent as an empty string rather than null.
                hostname = "";
            }
            logger.debug("Hostname is {}", localHostname);
        } catch (Exception e) {
            logger.warn("Couldn't get hostname", e);
        }
    }

    /**
     * Maps a stored license to a status through LicenseStatus.fromLicense and rewrites only the
     * expired-trial case below; every other status passes through unchanged.
     */
    static LicenseStatus resolveState(License licenseState) {
        final LicenseStatus state = LicenseStatus.fromLicense(licenseState);

        // Trials that expired before the cutoff may be signed up for again
        if (state == LicenseStatus.TRIAL_EXPIRED && licenseState.getIssueDate().isBefore(trialSignupCutoff)) {
            logger.debug("Allowing to signup for trial again");
            return LicenseStatus.NO_LICENSE;
        }
        return state;
    }

    /**
     * Asks the license service to reissue the stored license for this machine; a readable stored
     * license is required, since its uid identifies it. On success the new key is parsed, saved
     * and tracked, and the wizard goes to the state named actionMessage. An ACTIVATION_UNCHANGED
     * or LICENSE_INVALID reply goes to messageWhenUnchanged when it is given. Any other error
     * reply or failed request leads to an error or no-connection state only when showErrors is
     * true; otherwise the state does not change.
     */
    void reactivateLicense(@Nonnull String actionMessage,
                           @Nullable String messageWhenUnchanged,
                           @Nullable LicenseResponseHolder licenseResponseHolder,
                           boolean showErrors) {
        final License currentLicense = getCurrentLicense();
        final LicenseReactivationRequest request = new LicenseReactivationRequest();
        request.setUid(currentLicense.getUid().toString());
        request.setHardwareId(hardwareId);
        request.setHardwareModel(hardwareModel);
        request.setHostname(hostname);
        request.setAppVersion(appVersion);

        // The callbacks below run once the POST completes or fails.
        EdtFutures.onEdt(RestClient.create(ServiceUrls.getInstance().getLicenseReactivationUrl(), LicenseKeyResponse.class)
                .post(request))
                .thenAccept(result -> {
                    final LicenseKeyResponse response = result.getBody();
                    // The holder receives every parsed response, successful or not, so the caller
                    // can inspect error details afterwards.
                    if (licenseResponseHolder != null) {
                        licenseResponseHolder.setResponse(response);
                    }
                    if (response.isSuccess()) {
                        logger.debug("License refresh response {}", response);
                        try {
                            // Parsing comes before saving, so a key the store cannot parse throws
                            // here and is never saved.
                            final License produced = licenseStore.parseLicense(response.getLicenseKey());
                            licenseStore.saveLicenseKey(response.getLicenseKey());

                            logger.debug("License refreshed successfully {}", produced);

                            trackEvent("License Reactivation Succeeded",
                                    "License Info",
                                    "Kyno license reactivated");
                            stateContext.goTo(actionMessage);
                        } catch (Exception e) {
                            // A parse or save failure is only logged, and the wizard stays on its
                            // current state.
                            logger.warn("Reactivating previous license failed", e);
                        }
                    } else {
                        logger.debug("License unchanged {}", response);
                        // These two statuses count as expected outcomes, so they never lead to
                        // LicenseErrorState.
                        if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_UNCHANGED || response.getErrorStatus() == LicenseActivationErrorStatus.LICENSE_INVALID) {
                            if (messageWhenUnchanged != null) {
                                stateContext.goTo(messageWhenUnchanged);
                            }
                        } else {
                            if (showErrors) {
                                stateContext.goTo(LicenseErrorState.stateName);
                            }
                        }
                    }
                })
                .exceptionally((e) -> {
                    RestErrorLogger.log(logger, e);

                    if (showErrors) {
                        // A failure whose cause is not a server or invalid-response error goes to
                        // the no-connection state; those two causes go to the error state.
                        if (stateContext.getDialog().isRecoverable(e)) {
                            stateContext.goTo(NoConnectionDialog.NAME);
                        } else {
                            stateContext.goTo(LicenseErrorState.stateName);
                        }
                    }

                    // exceptionally needs a value of the future's type, and null ends the chain.
                    return null;
                });
    }


    LicenseActivationRequest createActivationRequestWithEula(final VersionInfo appVersion,
                                                             final String hardwareId,
                                                             final String hardwareModel,
                                                             final String hostname,
                                                             final String serialNumber,
                                                             final boolean acceptEula) {
        final LicenseActivationRequest activationRequest = createActivationRequest(appVersion, hardwareId, hardwareModel, hostname, serialNumber);
        activationRequest.setAcceptEula(acceptEula);

        return activationRequest;
    }

    /**
     * Takes the machine details as arguments instead of reading this dialog's fields, so each
     * caller decides which values are sent.
     */
    LicenseActivationRequest createActivationRequest(final VersionInfo appVersion, final String hardwareId, final String hardwareModel, final String hostname, final String serialNumber) {
        final LicenseActivationRequest activationRequest = new LicenseActivationRequest();
        activationRequest.setAppVersion(appVersion);
        activationRequest.setSerialNumber(serialNumber);
        activationRequest.setHardwareId(hardwareId);
        activationRequest.setHardwareModel(hardwareModel);
        activationRequest.setHostname(hostname);

        return activationRequest;
    }

    boolean hasEditions() {
        return hasEditions;
    }

    /**
     * The helpers below mix two sets of buttons. setBackButtonVisible, setSecondaryButtonVisible,
     * setNextButtonVisible and setInfo* act on the base dialog, while hideNextButton,
     * hideBackButton and hideSecondaryButtonFully act on rightButton, leftButton and
     * secondaryLeftButton. This one shows the info text and the base next text, and hides all
     * three own buttons.
     */
    void showInfoAndNextAction(String info, String next) {
        setBusy(false);
        showInfoWithButtons(info);
        showNextWithText(next);
        hideNextButton();
        hideBackButton();
        hideSecondaryButtonFully();
    }

    /**
     * Sets the info text, then hides the info and the base next control. This leaves the base back
     * and secondary buttons visible and every own button hidden.
     */
    void showInfoOnly(String info) {
        setBusy(false);
        showInfoWithButtons(info);
        hideInfoAndNextButton();
        hideNextButton();
        hideBackButton();
        hideSecondaryButtonFully();
    }

    /**
     * Shows the base next control with the message as its text; the base back, base secondary and
     * own buttons are all hidden.
     */
    void showNextMessage(String message) {
        setBusy(false);
        hideSecondaryAndBackButtons();
        showNextWithText(message);
        hideNextButton();
        hideBackButton();
        hideSecondaryButtonFully();
    }

    /**
     * Marks the dialog busy, disables the own right, left and secondary-left buttons, and hides
     * the info and the base secondary button.
     */
    void disableAllButtons() {
        setBusy(true);
        hideSecondaryButton();
        disableNextButton();
        disableBackButton();
        hideInfo();
        disableSecondaryButton();
    }

    /**
     * Returns null when no license can be read. Any exception from the store is logged and
     * swallowed, so callers must check for null.
     */
    protected License getCurrentLicense() {
        try {
            return licenseStore.getLicense();
        } catch (Exception e) {
            logger.warn("Invalid license", e);
            return null;
        }
    }

    /**
     * A failure counts as recoverable unless its cause is a ServerErrorException or an
     * InvalidResponseException. For example, no cause gives true, a ServerErrorException cause
     * gives false, and any other cause type gives true.
     */
    boolean isRecoverable(Throwable e) {
        return e.getCause() == null ||
                !(e.getCause() instanceof ServerErrorException ||
                        e.getCause() instanceof InvalidResponseException);
    }

    String getHardwareId() {
        return hardwareId;
    }

    String getHardwareModel() {
        return hardwareModel;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Hides every base and own button and the info; resetForm also hides the whole button panel.
     */
    void resetButtons() {
        hideSecondaryAndBackButtons();
        hideInfoAndNextButton();
        hideNextButton();
        hideBackButton();
        hideSecondaryButtonFully();
    }

    void resetForm() {
        resetButtons();
        setButtonPanelVisible(false);
    }

    void showInfoWithButtons(String info) {
        setButtonPanelVisible(true);
        setBackButtonVisible(true);
        setSecondaryButtonVisible(true);
        setInfoText(info);
    }

    void hideSecondaryButton() {
        setSecondaryButtonVisible(false);
    }

    void hideSecondaryAndBackButtons() {
        setSecondaryButtonVisible(false);
        setBackButtonVisible(false);
    }

    void showNextWithText(String info) {
        setButtonPanelVisible(true);
        setNextButtonVisible(true);
        setInfoVisible(true);
        setNextText(info);
    }

    void hideInfo() {
        setInfoVisible(false);
    }

    void hideInfoAndNextButton() {
        setInfoVisible(false);
        setNextButtonVisible(false);
    }

    /**
     * Shows rightButton, whose click fires secondaryButtonTransition.
     */
    void showNextButton(String nextButtonText) {
        setButtonPanelVisible(true);
        rightButton.setVisible(true);
        rightButton.setEnabled(true);
        rightButton.setText(nextButtonText);
    }

    void disableNextButton() {
        rightButton.setEnabled(false);
    }

    void hideNextButton() {
        rightButton.setVisible(false);
        rightButton.setEnabled(false);
    }

    void showBackButton(String backButtonText) {
        setButtonPanelVisible(true);
        leftButton.setVisible(true);
        leftButton.setEnabled(true);
        leftButton.setText(backButtonText);
    }

    void disableBackButton() {
        leftButton.setEnabled(false);
    }

    void hideBackButton() {
        leftButton.setVisible(false);
        leftButton.setEnabled(false);
    }

    void showSecondaryButton(String backButtonText) {
        setButtonPanelVisible(true);
        secondaryLeftButton.setVisible(true);
        secondaryLeftButton.setEnabled(true);
        secondaryLeftButton.setText(backButtonText);
    }

    void disableSecondaryButton() {
        secondaryLeftButton.setEnabled(false);
    }

    void hideSecondaryButtonFully() {
        secondaryLeftButton.setVisible(false);
        secondaryLeftButton.setEnabled(false);
    }

    /**
     * Returns the stored license's uid, or an empty string when none can be read.
     */
    String getUdid() {
        final License currentState = getCurrentLicense();
        return currentState != null ? currentState.getUid().toString() : "";
    }

    InfoLabel createUdidLabel() {
        // Shows the hardware id, not the license uid from getUdid.
        final InfoLabel udidLabel = new InfoLabel(Resources.getString("LicenseDialog.Labels.UDID") + ": " + getHardwareId());
        udidLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);

        return udidLabel;
    }

    @Nonnull
    Pair<JPanel, JCheckBox> createEulaPanel() {
        // The resource is formatted with the literal markers {link} and {linkpp}, and the regex
        // splits at either one. For "Accept the {link} and {linkpp}." the pieces are "Accept the
        // ", " and " and ".". The checkbox takes the first piece, followed by the EULA link, the
        // second piece, the privacy link and the third piece.
        final String eulaText = Resources.formatText("LicenseDialog.RegisterForm.Eula", "{link}", "{linkpp}");
        final String[] eulaTexts = eulaText.split("\\{link[a-z]*}");

        final JPanel eulaPanel = new JPanel(new MigLayout("insets 0, gap 0"));
        final JCheckBox eula = new JCheckBox(eulaTexts[0]);
        eula.setName("acceptEula");

        eulaPanel.add(eula);
        eulaPanel.add(LinkComponents.createLinkButton(Resources.getString("LicenseDialog.RegisterForm.Eula.LinkText"), ServiceUrls.getInstance().getEulaUrl()), "gapleft 0");
        // Without a {linkpp} marker only the EULA link is placed, followed by any remaining text.
        // Java's split drops trailing empty pieces, so text that ends in a marker yields fewer
        // pieces, and the length checks allow for that.
        if (eulaTexts.length > 1 && eulaText.contains("{linkpp}")) {
            eulaPanel.add(new JLabel(eulaTexts[1]), "gapleft 0");
            eulaPanel.add(LinkComponents.createLinkButton(Resources.getString("LicenseDialog.RegisterForm.Eula.PrivacyPolicyLinkText"), ServiceUrls.getInstance().getPrivacyPolicyUrl()), "gapleft 0");

            if (eulaTexts.length > 2) {
                eulaPanel.add(new JLabel(eulaTexts[2]), "gapleft 0");
            }
        } else if (eulaTexts.length > 1) {
            eulaPanel.add(new JLabel(eulaTexts[1]), "gapleft 0");
        }

        // The checkbox is returned with the panel so the caller can read whether the EULA was
        // accepted.
        return Pair.of(eulaPanel, eula);
    }

}
