package de.lanteno.mediatool.licensing;

/**
 * Supplies the registration form data a licensing screen hands on.
 */
interface PanelProvider {

    RegistrationFormData getPanel();
}
