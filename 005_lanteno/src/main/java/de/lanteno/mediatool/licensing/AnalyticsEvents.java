/*
 * Constant strings passed to dialog analytics tracking: three category names, followed by action
 * names and descriptive labels for trial signup, activation, deactivation, reactivation, re-trial,
 * premium trial and legacy activation. The class holds only static fields.
 */
package de.lanteno.mediatool.licensing;

final class AnalyticsEvents {
   /**
    * Categories go in the second argument of trackEvent, as PartnerTrialSignupState and
    * TokenActivationState do with CATEGORY_WELCOME_DIALOG.
    */
   static final String CATEGORY_LICENSE_INFO = "License Info";
   static final String CATEGORY_WELCOME_DIALOG = "Welcome Dialog";
   static final String CATEGORY_TRIAL_SIGNUP = "Trial Signup";

   /**
    * Mostly paired: a short action name plus a longer label. PartnerTrialSignupState sends
    * ACTION_DEMO_CODE_ACTIVATION with DEMO_CODE_SIGNED_UP, and TokenActivationState sends
    * ACTIVATION_SUCCEEDED with SERIAL_ACTIVATION_SUCCEEDED.
    */
   static final String TRIAL_SIGNED_UP = "Signed up for Kyno trial";
   static final String ACTION_DEMO_CODE_ACTIVATION = "Demo Code Activation";
   static final String DEMO_CODE_SIGNED_UP = "Signed up for Kyno trial with demo code";
   static final String ACTIVATION_STARTED = "License Activation Started";
   static final String SERIAL_OR_TRIAL_CODE_ENTERED = "Entered serial number or trial code";
   static final String ACTIVATION_SUCCEEDED = "License Activation Succeeded";
   static final String SERIAL_ACTIVATION_SUCCEEDED = "Kyno activated with valid serial number";
   static final String DEACTIVATION_SUCCEEDED = "License Deactivation Succeeded";
   static final String DEACTIVATED = "Kyno activation deactivated";
   static final String REACTIVATION_SUCCEEDED = "License Reactivation Succeeded";
   static final String REACTIVATED = "Kyno license reactivated";
   static final String RETRIAL_ACTIVATED = "Re-Trial Activated";
   static final String AUTO_TRIAL_SIGNED_UP = "Automatically signed up for a new Kyno trial";
   static final String PREMIUM_TRIAL_ACTIVATED = "Premium Trial Activated";
   static final String PREMIUM_TRIAL_SIGNED_UP = "Signed up for a Kyno Premium trial";
   static final String LEGACY_ACTIVATION = "Legacy License Activation";
   static final String LEGACY_ACTIVATION_SUCCEEDED = "Kyno activated with valid legacy license";
}
