/*
 * Base dialog that drives the licensing pages through its state machine. Three extra buttons
 * beside the inherited OK and Cancel buttons each fire one fixed transition, and the states call
 * the show, disable and hide helpers here to set up the buttons for their page. The hardware ID,
 * the machine model and two resource flags are read once in the constructor and stay fixed.
 * activateSubscription sends a refresh request asynchronously, activates the returned key and
 * moves the state machine to one of four caller-named states. A license that fails its signature
 * check is treated as absent.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.base.Version;
import de.lanteno.datastore.DataStore;
import de.lanteno.jni.system.MachineId;
import de.lanteno.jni.system.SystemInfo;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.media.components.http.RestResponseException;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.Transition;

import java.awt.Dialog;
import java.awt.Window;
import java.security.SignatureException;
import java.time.Instant;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the whole shebang for licensing.
 *
 */
public class LicenseDialog<C extends LicenseDialog<C>> extends AnalyticsDialog<Void, C> {

	/**
	 * Fired by the previous button
	 */
	static final Transition leftButtonTransition = Transition.of("LeftButtonTransition");
	/**
	 * Fired by the next button
	 */
	static final Transition secondaryButtonTransition = Transition.of("SecondaryButtonTransition");
	/**
	 * Fired by the secondary button
	 */
	static final Transition secondaryLeftButtonTransition = Transition.of("SecondaryLeftButtonTransition");
	/** Small and large vertical gaps of the licence pages' layouts. */
	static final int smallGap = DpiScaler.scale(4);
	static final int largeGap = DpiScaler.scale(12);

	/**
	 * Fixed UTC instant used by resolveLicenseState: trials that expired before it are offered a
	 * fresh trial signup.
	 */
	private static final Instant trialResetCutoff =
			ZonedDateTime.of(2018, Month.NOVEMBER.getValue(), 8, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();

	private static final Logger LOG = LoggerFactory.getLogger(LicenseDialog.class);

	/**
	 * License object
	 */
	@Nonnull
	private final LicenseManager license;

	@Nonnull
	private final SwingApplication application;

	/**
	 * Next button actions
	 */
	private final JButton nextButton;

	private final JButton previousButton;

	private final JButton secondaryButton;

	/**
	 * Device ID
	 */
	private final String hardwareId;

	private final boolean hasEditions;
	private final boolean allowLegacyKeys;
    /**
     * Not final because it is assigned inside a try block and then defaulted; after construction
     * it is never null.
     */
    private String machineModel;

	LicenseDialog(@Nonnull SwingApplication application, @Nonnull LicenseManager license, @Nonnull DataStore settings, Window parent, String title, int closeKey, Dialog.ModalityType modality, ButtonType... buttons) {
		super(application, settings, parent, title, closeKey, modality, buttons);
		this.license = license;
		this.application = application;

		// Each extra button only fires a transition, so what a click does depends on the current
		// state's transitions. The next button is tagged "next" for the button bar, and the other
		// two sit on the left.
		nextButton = new JButton();
		nextButton.addActionListener(event -> stateMachine.fire(secondaryButtonTransition));
		addComponent(nextButton, ButtonPosition.RIGHT, cc -> cc.tag("next"));
					
		previousButton = new JButton();
		previousButton.addActionListener(event -> stateMachine.fire(leftButtonTransition));
		addComponent(previousButton, ButtonPosition.LEFT);
		
		secondaryButton = new JButton();
		secondaryButton.addActionListener(event -> stateMachine.fire(secondaryLeftButtonTransition));
		addComponent(secondaryButton, ButtonPosition.LEFT);

		// Both flags are read from resources only once, when the dialog is constructed.
		hasEditions = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
		allowLegacyKeys = Resources.getBoolean("de.lanteno.mediatool.allowLegacyLicenseKeys");
        hardwareId = MachineId.current().toString();
        // Vendor and model are trimmed, blanks are dropped and the rest is joined by ": ". For
        // example, " Acme " and "X1" give "Acme: X1", and two blanks give "". A null from either
        // getter makes trim throw; that failure, like any other, is logged and leaves the model
        // empty.
        try(SystemInfo systemInfo = SystemInfo.create()) {
            machineModel = Stream.of(systemInfo.getVendor2(), systemInfo.getModel2())
                    .map(String::trim)
                    .filter(s -> !Strings.isNullOrEmpty(s))
                    .collect(Collectors.joining(": "));
        } catch (Exception e) {
            LOG.warn("Couldn't get machine model", e);
        }

        if (machineModel == null) machineModel = "";
	}

	/**
	 * Maps the license to a state. An expired trial becomes NO_LICENSE when its expiry lies before
	 * trialResetCutoff, so the user can sign up for a trial again; every other state passes
	 * through unchanged.
	 */
	static LicenseState resolveLicenseState(License currentLicense) {
		var state = LicenseState.evaluate(currentLicense);
		if (state == LicenseState.TRIAL_EXPIRED && currentLicense.getExpires().isBefore(LicenseDialog.trialResetCutoff)) {
			LOG.debug("Allowing to signup for trial again");
			state = LicenseState.NO_LICENSE;
		}
		return state;
	}


	LicenseActivationRequest createActivationRequest(Version version, String machineUid, String machineModel, String enteredLicenseKey, boolean acceptedEula) {
		LicenseActivationRequest lar = new LicenseActivationRequest();
		lar.setAppVersion(version);
		lar.setSerialNumber(enteredLicenseKey);
		lar.setHardwareId(machineUid);
		lar.setHardwareModel(machineModel);
		lar.setAcceptEula(acceptedEula);
		return lar;
	}

	/**
	 * Refreshes the current subscription license at the license server. The request carries the
	 * license UID, this machine, the app version and the partner token (null in other builds); the
	 * answer is kept in the holder. A successful answer's key is activated and leads to
	 * successState, a refused answer to failedState; a failed call leads to noConnectionState when
	 * it is unexpected, else to errorState, as does a key that fails to activate.
	 */
	void activateSubscription(String successState, String failedState, String noConnectionState, String errorState,
			String token, LicenseResponseHolder holder, boolean disableButtons) {
		// Disabling first, with the glass pane shown, keeps the user from firing transitions while
		// the request runs.
		if (disableButtons) {
			showDisabledButtons();
		}
		LicenseReactivationRequest request = new LicenseReactivationRequest();
		// Precondition: a valid current license must exist, because its UID is read directly.
		request.setUid(getCurrentLicense().getUid().toString());
		request.setToken(token);
		request.setHardwareId(hardwareId);
		request.setHardwareModel(machineModel);
		request.setAppVersion(application.createWindow());

		// Every outcome ends in a transitionTo. On a received answer the holder is filled before
		// any transition, so the next state can read it; on a failed call the holder is left
		// unchanged.
		AsyncTasks.run(RestRequest.post(ServiceUrls.getInstance().licenseReactivationUrl(), LicenseKeyResponse.class)
				.build(request)).thenAccept(result -> {
			LicenseKeyResponse response = result.requireValue();
			holder.setResponse(response);
			if (!response.isSuccess()) {
				LOG.warn("Subscription refresh unsuccessful {}", response);
				stateMachine.transitionTo(failedState);
				return;
			}
			try {
				license.activate(response.getLicenseKey());
			} catch (SignatureException e) {
				LOG.warn("Activating the refreshed subscription license failed", e);
				stateMachine.transitionTo(errorState);
				return;
			}
			stateMachine.transitionTo(successState);
		}).exceptionally(e -> {
			RestClient.logFailure(LOG, e);
			// isUnexpectedError picks the target. For example, a failure whose cause is a
			// RestLoadException goes to errorState, while one with no cause goes to
			// noConnectionState.
			stateMachine.transitionTo(isUnexpectedError(e) ? noConnectionState : errorState);
			return null;
		});
	}

	boolean hasEditions() {
		return hasEditions;
	}
	
	public boolean allowsLegacyLicenseKeys() {
		return allowLegacyKeys;
	}

	/**
	 * Shows a two-button choice: the inherited OK button labelled with next and the Cancel button
	 * labelled with left. It hides the glass pane and all three extra buttons.
	 */
	void showDualChoice(String next, String left) {
		setGlassPaneVisible(false);
		showNextAndSecondary(next);
		showNextAndPrevious(left);
		hideNextButton();
		hidePreviousButton();
		hideSecondaryButton();
	}

	/**
	 * Leaves only the inherited OK button visible and enabled, labelled with the given text;
	 * Cancel and the three extra buttons are hidden.
	 */
	void trackScreen(String next) {
		setGlassPaneVisible(false);
		showNextAndSecondary(next);
		hideSecondaryButtons();
		hideNextButton();
		hidePreviousButton();
		hideSecondaryButton();
	}

	/**
	 * Used while work runs: the glass pane is shown and all five buttons are disabled but left
	 * visible, so their labels stay in place.
	 */
	void showDisabledButtons() {
		setGlassPaneVisible(true);
		clearPrimaryState();
		disableNextButton();
		disablePreviousButton();
		clearSecondaryButton();
		disableSecondaryButton();
	}

	/**
	 * A license whose signature check fails is logged and reported as null, so callers must handle
	 * null.
	 */
	protected License getCurrentLicense() {
		try {
			return license.getLicense();
		} catch (SignatureException e) {
			LOG.warn("Active license is corrupt, treating as no license");
			return null;
		}
	}
	
	/**
	 * True when the throwable has no cause, or has a cause that is neither a RestResponseException
	 * nor a RestLoadException.
	 */
	boolean isUnexpectedError(Throwable t) {
		return t.getCause() == null || (!(t.getCause() instanceof RestResponseException) && !(t.getCause() instanceof RestLoadException));
	}
	
	String getHardwareId() {
		return hardwareId;
	}

	String getMachineModel() {
		return machineModel;
	}

	/**
	 * Disables and hides OK, Cancel and all three extra buttons; the button panel itself stays
	 * visible.
	 */
	void resetButtons() {
		clearPreviousAndSecondary();
		hideSecondaryButtons();
		hideNextButton();
		hidePreviousButton();
		hideSecondaryButton();
	}

	/**
	 * Like resetButtons, but also hides the whole button panel; any of the show helpers makes the
	 * panel visible again.
	 */
	void resetAndHideNext() {
		resetButtons();
		setButtonPanelVisible(false);
	}

	/**
	 * showNextAndSecondary drives the inherited OK button and showNextAndPrevious drives the
	 * Cancel button; each also makes the button panel visible.
	 */
	void showNextAndSecondary(String text) {
		setButtonPanelVisible(true);
		setOkVisible(true);
		setOkEnabled(true);
		setOkText(text);
	}

	/**
	 * Disables OK but leaves it visible; clearPreviousAndSecondary also hides it.
	 */
	void clearPrimaryState() {
		setOkEnabled(false);
	}


	void clearPreviousAndSecondary() {
		setOkEnabled(false);
		setOkVisible(false);
	}

	void showNextAndPrevious(String text) {
		setButtonPanelVisible(true);
		setCancelVisible(true);
		setCancelEnabled(true);
		setCancelText(text);
	}

	/**
	 * Disables Cancel but leaves it visible; hideSecondaryButtons also hides it.
	 */
	void clearSecondaryButton() {
		setCancelEnabled(false);
	}

	void hideSecondaryButtons() {
		setCancelEnabled(false);
		setCancelVisible(false);
	}

	/**
	 * Each show helper makes a button visible, enabled and labelled. Disable keeps the button
	 * visible, and hide also disables it, so a hidden button cannot fire.
	 */
	void showNextButton(String text) {
		setButtonPanelVisible(true);
		nextButton.setVisible(true);
		nextButton.setEnabled(true);
		nextButton.setText(text);
	}
	void disableNextButton() {
		nextButton.setEnabled(false);
	}
	void hideNextButton() {
		nextButton.setVisible(false);
		nextButton.setEnabled(false);
	}
	void showPreviousButton(String text) {
		setButtonPanelVisible(true);
		previousButton.setVisible(true);
		previousButton.setEnabled(true);
		previousButton.setText(text);
	}
	void disablePreviousButton() {
		previousButton.setEnabled(false);
	}
	void hidePreviousButton() {
		previousButton.setVisible(false);
		previousButton.setEnabled(false);
	}

	void showSecondaryButton(String text) {
		setButtonPanelVisible(true);
		secondaryButton.setVisible(true);
		secondaryButton.setEnabled(true);
		secondaryButton.setText(text);
	}
	void disableSecondaryButton() {
		secondaryButton.setEnabled(false);
	}
	void hideSecondaryButton() {
		secondaryButton.setVisible(false);
		secondaryButton.setEnabled(false);
	}

	/**
	 * Returns the license UID as the key, or an empty string when there is no valid license.
	 */
	String getLicenseKey() {
		License cur = getCurrentLicense();
		return cur != null ? cur.getUid().toString() : "";
	}


	void addUdidLabel() {
		addUdidLabel(getContentPanel());
	}

	/**
	 * Puts a "UDID:" caption and a selectable hardware ID on a new row after three skipped cells.
	 * span 6 with split places both in one cell, and both get a DPI-scaled top gap of 10.
	 */
	void addUdidLabel(JPanel panel) {
        JLabel tmpLabel = new JLabel("UDID:");
        tmpLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);

        SelectableLabel udidLabel = new SelectableLabel(getHardwareId());
        udidLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);

        panel.add(tmpLabel, "newline, skip 3, span 6, split, gaptop " + DpiScaler.scale(10));
        panel.add(udidLabel, "growx, gaptop " + DpiScaler.scale(10));
	}
}
