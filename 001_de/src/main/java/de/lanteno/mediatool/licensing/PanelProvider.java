package de.lanteno.mediatool.licensing;

/**
 * Supplies the LicensePanel shown for a licensing screen.
 */
interface PanelProvider {

    LicensePanel getPanel();
}
