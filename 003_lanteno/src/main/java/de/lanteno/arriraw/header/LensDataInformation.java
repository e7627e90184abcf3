/*
 * Reads lens fields from a native header block through the inherited peer handle. NdFilter wraps
 * the native address returned for the nested filter block in a new ND_Filter on each call.
 * LensModel decodes the native string through VoidPointer, passing 20 to readUtf8.
 */
package de.lanteno.arriraw.header;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LensDataInformation extends Struct<LensDataInformation> {
  private static Logger logger = LoggerFactory.getLogger(LensDataInformation.class);

  LensDataInformation(long peer) {
    super(peer);
  }

  @CameraProperty(key="com.arri.camera.LensSerialNumber", level=AccessLevel.BASIC)
  public int LensSerialNumber() { return LensSerialNumber(peer); }
  private static native int LensSerialNumber(long peer);

  public ND_Filter NdFilter() { return new ND_Filter(NdFilter(peer)); }
  private static native long NdFilter(long peer);

  @CameraProperty(key="com.arri.camera.LensType", level=AccessLevel.BASIC)
  public String LensModel() { return new VoidPointer(LensModel(peer)).asBytePointer().readUtf8(20); }
  private static native long LensModel(long peer);
}
