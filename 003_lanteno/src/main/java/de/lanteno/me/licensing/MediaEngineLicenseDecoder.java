package de.lanteno.me.licensing;

import de.lanteno.inject.license.LicenseDecoder;

/**
 * License decoder of the Media Engine. Signature verification is implemented in native code.
 */
class MediaEngineLicenseDecoder extends LicenseDecoder {

  @Override
  protected native void verify(byte[] input, byte[] signature);

}
