/*
 * A form data holder that also exposes the form's LabeledToggle state.
 */
package de.lanteno.mediatool.licensing;

interface SerialNumberFormState extends HasSerialNumberFormData {
    LabeledToggle getFormState();
}
