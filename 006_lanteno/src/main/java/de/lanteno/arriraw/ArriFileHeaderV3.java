package de.lanteno.arriraw;

import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

/**
 * Java view over a native ARRI v3 file header. SIZEOF is read from native code once, when the
 * class loads. Each section accessor wraps the pointer that its native method returns in a new
 * object on every call.
 */
public class ArriFileHeaderV3 extends Struct<ArriFileHeaderV3> {

  public static final int ARRI_MAGIC = 1230131777;
  public static final int ARRI_HDE_MAGIC = 1096303683;
  
  public static final long SIZEOF = SIZEOF();
  @SizeOf private static native long SIZEOF();

  ArriFileHeaderV3(long peer) {
    super(peer);
  }

  public ArriFileHeaderV3$RootInformation rootInfo() {
    return new ArriFileHeaderV3$RootInformation(rootInfo(peer));
  }

  private native static long rootInfo(long peer);

  public ArriFileHeaderV3$ImageDataInformation imageDataInfo() {
    return new ArriFileHeaderV3$ImageDataInformation(imageDataInfo(peer));
  }

  private native static long imageDataInfo(long peer);

  public ArriFileHeaderV3$ImageContentInformation imageContentInfo() {
    return new ArriFileHeaderV3$ImageContentInformation(imageContentInfo(peer));
  }

  private native static long imageContentInfo(long peer);

  public ArriFileHeaderV3$CameraDeviceInformation cameraDeviceInfo() {
    return new ArriFileHeaderV3$CameraDeviceInformation(cameraDeviceInfo(peer));
  }

  private native static long cameraDeviceInfo(long peer);
}
