/*
 * Wraps the filter block that LensDataInformation.NdFilter reaches. It reads the density and the
 * type as shorts through static native methods that are given the peer handle, and returns both
 * values raw, without conversion.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ND_Filter extends Struct<ND_Filter> {
  private static Logger logger = LoggerFactory.getLogger(ND_Filter.class);

  ND_Filter(long peer) {
    super(peer);
  }

  @CameraProperty(key="com.arri.camera.NdFilterDensity", level=AccessLevel.BASIC)
  public short NdFilterDensity() { return NdFilterDensity(peer); }
  private static native short NdFilterDensity(long peer);

  @CameraProperty(key="com.arri.camera.NdFilterType", level=AccessLevel.BASIC)
  public short NdFilterType() { return NdFilterType(peer); }
  private static native short NdFilterType(long peer);
}
