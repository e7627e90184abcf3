/*
 * Lists the interface identifiers that IUnknown.getInterface accepts, each holding a value taken
 * from the native library when the enum initializes. The constructors call native methods, so the
 * library must be loaded before IID is first used. Otherwise class initialization fails with
 * UnsatisfiedLinkError.
 */
package de.lanteno.braw;

public enum IID {

  IID_IBlackmagicRawClipAudio(IID_IBlackmagicRawClipAudio()),
  IID_IBlackmagicRawClipEx(IID_IBlackmagicRawClipEx()),
  IID_IBlackmagicRawClipProcessingAttributes(IID_IBlackmagicRawClipProcessingAttributes()),
  IID_IBlackmagicRawConfiguration(IID_IBlackmagicRawConfiguration()),
  IID_IBlackmagicRawConfigurationEx(IID_IBlackmagicRawConfigurationEx()),
  IID_IBlackmagicRawManualDecoderFlow1(IID_IBlackmagicRawManualDecoderFlow1()),
  IID_IBlackmagicRawManualDecoderFlow2(IID_IBlackmagicRawManualDecoderFlow2());

  /**
   * Passed unchanged as the iid argument of QueryInterface.
   */
  final long nativeValue;

  IID(long nativeValue) {
    this.nativeValue = nativeValue;
  }

  private static native long IID_IBlackmagicRawClipAudio();

  private static native long IID_IBlackmagicRawClipEx();

  private static native long IID_IBlackmagicRawClipProcessingAttributes();

  private static native long IID_IBlackmagicRawConfiguration();

  private static native long IID_IBlackmagicRawConfigurationEx();

  private static native long IID_IBlackmagicRawManualDecoderFlow1();

  private static native long IID_IBlackmagicRawManualDecoderFlow2();
}
