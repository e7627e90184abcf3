/*
 * Provides LicenseDecoder's payload and signature check as a native method.
 */
package de.lanteno.mediatool.services;

import de.lanteno.license.LicenseDecoder;

public class MediaToolLicenseDecoder extends LicenseDecoder {

    @Override
    protected native void verify(byte[] payload, byte[] signature);

}
