/*
 * Describes an image layout and its metadata as a native spec object: width, height, channel count
 * and named attributes. Instances come from createEmpty or create, or from getSpec on ImageInput
 * and ImageOutput. Every accessor forwards the handle to a JNI call. Attribute names and string
 * values travel as UTF-8 bytes, and each getter passes its default value along to native code.
 */
package de.lanteno.imageio.oiio;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.base.Disposable;
import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.Pointer;

import java.nio.charset.StandardCharsets;

public class ImageSpec extends ImageIO implements Disposable {

  /**
   * Public so that ImageInput.open and openMemory can pass it as the native config handle.
   */
  public final long handle;

  ImageSpec(long handle) {
    this.handle = handle;
  }

  public static ImageSpec createEmpty() {
    return new ImageSpec(createEmpty0());
  }

  private native static long createEmpty0();

  /**
   * Width, height and channel count go to native code as given; no range is checked on the Java
   * side.
   */
  public static ImageSpec create(int width, int height, int nchannels) {
    return new ImageSpec(create0(width, height, nchannels));
  }

  private native static long create0(int width, int height, int nchannels);

  public int getWidth() {
    return width0(handle);
  }

  private native int width0(long handle);

  public int getHeight() {
    return height0(handle);
  }

  private native int height0(long handle);

  public int getNChannels() {
    return nchannels0(handle);
  }

  private native int nchannels0(long handle);


  public void setAttribute(String name, int value) {
    checkNotNull(name);
    attributei0(handle, name.getBytes(StandardCharsets.UTF_8), value);
  }

  private native void attributei0(long handle, byte[] name, int value);

  public void setAttribute(String name, String value) {
    checkNotNull(name);
    checkNotNull(value);
    attributestr0(handle, name.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
  }

  private native void attributestr0(long handle, byte[] name, byte[] value);

  /**
   * Only the pointer's address is passed, and a null pointer or zero address is rejected first.
   */
  public void setAttribute(String name, Pointer<?> ptr) {
    checkNotNull(name);
    checkArgument(ptr != null && ptr.getPeer() != 0);
    attributeptr0(handle, name.getBytes(StandardCharsets.UTF_8), ptr.getPeer());
  }

  private native void attributeptr0(long handle, byte[] name, long ptr);

  public int getIntAttribute(String name, int defaultValue) {
    checkNotNull(name);
    return get_int_attribute0(handle, name.getBytes(StandardCharsets.UTF_8), defaultValue);
  }

  private native int get_int_attribute0(long handle, byte[] name, int defaultValue);

  public float getFloatAttribute(String name, float defaultValue) {
    checkNotNull(name);
    return get_float_attribute0(handle, name.getBytes(StandardCharsets.UTF_8), defaultValue);
  }

  private native float get_float_attribute0(long handle, byte[] name, float defaultValue);

  /**
   * defaultValue must be non-null because it is encoded to UTF-8 bytes; the returned bytes are
   * decoded as UTF-8.
   */
  public String getStringAttribute(String name, String defaultValue) {
    checkNotNull(name);
    checkNotNull(defaultValue);
    return new String(get_string_attribute0(handle, name.getBytes(StandardCharsets.UTF_8), defaultValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  private native byte[] get_string_attribute0(long handle, byte[] name, byte[] defaultValue);

  /**
   * Releases the native spec through its handle; nothing on the Java side marks it as disposed.
   */
  @Override
  public void dispose() {
    dispose0(handle);
  }

  private native void dispose0(long handle);

  @Override
  public String toString() {
    return "ImageSpec{" +
        "peer=" + "0x" + Long.toHexString(handle) +
        '}';
  }
}
