/*
 * Holds fixed text constants for the licensing tracking events. The texts themselves are the
 * values, so editing one changes what any receiver sees.
 */
package de.lanteno.mediatool.licensing;

final class TrackingEvents {

    /**
     * Names of the two screens; these have no paired description.
     */
    static final String LICENSE_INFO = "License Info";
    static final String WELCOME_DIALOG = "Welcome Dialog";

    /**
     * From here on the constants come in pairs: a short event name followed by a longer sentence
     * describing the same outcome. For example, TRIAL_SIGNUP pairs with SIGNED_UP_TRIAL.
     */
    static final String TRIAL_SIGNUP = "Trial Signup";

    static final String SIGNED_UP_TRIAL = "Signed up for Kyno trial";

    static final String ANONYMOUS_DEMO_ACTIVATION = "Anonymous Demo Code Activation";

    static final String SIGNED_UP_ANONYMOUS_DEMO = "Signed up for anonymous Kyno trial with burned in demo code";

    static final String DEMO_CODE_ACTIVATION = "Demo Code Activation";

    static final String SIGNED_UP_DEMO_CODE = "Signed up for Kyno trial with demo code";

    static final String ACTIVATION_SUCCEEDED = "License Activation Succeeded";

    static final String ACTIVATED_WITH_SERIAL = "Kyno activated with valid serial number";

    static final String DEACTIVATION_SUCCEEDED = "License Deactivation Succeeded";

    static final String DEACTIVATED = "Kyno activation deactivated";

    static final String REACTIVATION_SUCCEEDED = "License Reactivation Succeeded";

    static final String REACTIVATED = "Kyno license reactivated";

    static final String RETRIAL_ACTIVATED = "Re-Trial Activated";

    static final String AUTO_TRIAL_SIGNUP = "Automatically signed up for a new Kyno trial";

    static final String PREMIUM_TRIAL_ACTIVATED = "Premium Trial Activated";

    static final String PREMIUM_TRIAL_SIGNUP = "Signed up for a Kyno Premium trial";

		static final String LEGACY_LICENSE_ACTIVATION = "Legacy License Activation";
		
		static final String ACTIVATED_WITH_LEGACY_LICENSE = "Kyno activated with valid legacy license";
    
}
