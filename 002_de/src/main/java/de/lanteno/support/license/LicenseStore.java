/*
 * Declares how licenses are read, stored, parsed from key text and encoded back to key text.
 */
package de.lanteno.support.license;

public interface LicenseStore {
    License getLicense();
    void setLicense(String license);
    License parseLicense(String license);
    String encodeLicense(License license);
}
