/*
 * Lets a state read and replace the license key response it holds.
 */
package de.lanteno.mediatool.licensing;

interface LicenseResponseHolder {
    LicenseKeyResponse getResponse();
    void setResponse(LicenseKeyResponse response);
}
