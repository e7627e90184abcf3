/*
 * Adds access to the trial registration data alongside the DialogState.
 */
package de.lanteno.mediatool.licensing;

interface HasTrialFormData extends HasSerialNumberFormData {
   RegistrationFormData getTrialRequest();
}
