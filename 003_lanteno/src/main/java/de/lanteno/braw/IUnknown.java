/*
 * Base wrapper for a reference-counted native object. It keeps the raw handle, forwards AddRef and
 * Release, and uses QueryInterface to return a typed wrapper for another interface of the same
 * object.
 */
package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

public class IUnknown {

  protected final long handle;

  protected IUnknown(long handle) {
    this.handle = handle;
  }

  public int acquire() {
    return AddRef(handle);
  }

  private native int AddRef(long handle);

  public void release() {
    Release(handle);
  }

  private native void Release(long handle);

  /**
   * QueryInterface writes the interface address into a zeroed pointer-sized slot, and the slot is
   * freed either way. A nonzero result throws RawException before any wrapper is built. The cast
   * to T is unchecked, so a caller that asks for the wrong type fails with ClassCastException at
   * its own assignment.
   */
  public <T extends IUnknown> T getInterface(IID iid) {
    PPointer p = STDLib.calloc(1, Library.pointerSize).asPPointer();
    try {
      RawException.check(QueryInterface(handle, iid.nativeValue, p.getPeer()));
      return switch (iid) {
        case IID_IBlackmagicRawConfiguration ->
            (T) new IBlackmagicRawConfiguration(p.getPointer().getPeer());
        case IID_IBlackmagicRawConfigurationEx ->
            (T) new IBlackmagicRawConfigurationEx(p.getPointer().getPeer());
        case IID_IBlackmagicRawManualDecoderFlow1 ->
            (T) new IBlackmagicRawManualDecoderFlow1(p.getPointer().getPeer());
        case IID_IBlackmagicRawManualDecoderFlow2 ->
            (T) new IBlackmagicRawManualDecoderFlow2(p.getPointer().getPeer());
        case IID_IBlackmagicRawClipAudio ->
            (T) new IBlackmagicRawClipAudio(p.getPointer().getPeer());
        case IID_IBlackmagicRawClipEx ->
            (T) new IBlackmagicRawClipEx(p.getPointer().getPeer());
        case IID_IBlackmagicRawClipProcessingAttributes ->
            (T) new IBlackmagicRawClipProcessingAttributes(p.getPointer().getPeer());
        default -> throw new IllegalArgumentException("Unknown iid: " + iid);
      };
    }
    finally {
      STDLib.release(p);
    }
  }

  private native int QueryInterface(long handle, long iid, long ifd);

  public static <T extends IUnknown> T releaseQuietly(IUnknown unknown) {
    // Makes no native call for a null object or a zero handle. It returns null so callers can
    // reset their field in one statement.
    if (unknown != null && unknown.handle != 0) {
      unknown.release();
    }
    return null;
  }
}
