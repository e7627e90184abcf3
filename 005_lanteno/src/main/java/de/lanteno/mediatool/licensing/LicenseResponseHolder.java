package de.lanteno.mediatool.licensing;

/**
 * For states that keep a server response for a later state to read.
 */
interface LicenseResponseHolder {
   LicenseKeyResponse getResponse();
   void setResponse(LicenseKeyResponse response);
}
