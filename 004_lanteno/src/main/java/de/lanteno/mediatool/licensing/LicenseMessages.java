/*
 * Holds fixed strings that the license dialogs pass to trackEvent as event names, groups and
 * messages; changing a value changes the text handed to trackEvent.
 */
package de.lanteno.mediatool.licensing;

final class LicenseMessages {
    /**
     * Group names; for example, licenseInfoGroup goes with the deactivation event in
     * DeactivateLicenseState.
     */
    static final String licenseInfoGroup = "License Info";
    static final String welcomeDialogGroup = "Welcome Dialog";
    static final String trialSignupGroup = "Trial Signup";
    static final String trialSignedUpGroup = "Signed up for Kyno trial";
    static final String demoCodeActivationGroup = "Demo Code Activation";
    static final String demoCodeSignedUpMessage = "Signed up for Kyno trial with demo code";

    /**
     * Event names below are each followed by the message they are tracked with, such as
     * licenseDeactivationSucceeded with deactivatedMessage. TrialSignupSubmitState passes
     * demoCodeActivationGroup first, together with welcomeDialogGroup and demoCodeSignedUpMessage.
     */
    static final String licenseActivationStarted = "License Activation Started";
    static final String serialNumberEntered = "Entered serial number or trial code";

    static final String licenseActivationSucceeded = "License Activation Succeeded";
    static final String activatedWithSerial = "Kyno activated with valid serial number";

    static final String licenseDeactivationSucceeded = "License Deactivation Succeeded";
    static final String deactivatedMessage = "Kyno activation deactivated";

    static final String licenseReactivationSucceeded = "License Reactivation Succeeded";
    static final String reactivatedMessage = "Kyno license reactivated";

    static final String reTrialActivated = "Re-Trial Activated";
    static final String autoTrialSignedUp = "Automatically signed up for a new Kyno trial";

    static final String premiumTrialActivated = "Premium Trial Activated";
    static final String premiumTrialSignedUp = "Signed up for a Kyno Premium trial";

    static final String legacyLicenseActivation = "Legacy License Activation";
    static final String activatedWithLegacy = "Kyno activated with valid legacy license";
}
