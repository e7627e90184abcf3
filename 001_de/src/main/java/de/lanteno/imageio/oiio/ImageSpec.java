/*
 * Holds a native image description handle and reads or writes its dimensions and named attributes.
 * Instances come either from create, which allocates a new native spec, or from
 * ImageInput.getSpec, which wraps an existing one through the package constructor. Names and
 * string values cross to native code as UTF-8 byte arrays. ImageInput.open reads the public peer
 * field to pass a spec along.
 */
package de.lanteno.imageio.oiio;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.imageio.ImageIoNative;

import java.nio.charset.StandardCharsets;

public class ImageSpec
    extends ImageIoNative
    implements Disposable
{

    /**
     * Public and final so that other classes such as ImageInput can pass this handle to native
     * calls; it never changes after construction.
     */
    public final long peer;

    private ImageSpec() {
        peer = create0();
    }

    private native static long create0();

    @SuppressWarnings("WeakerAccess")
    ImageSpec(long peer) {
        this.peer = peer;
    }

    public static ImageSpec create() {
        return new ImageSpec();
    }

    public static ImageSpec create(int width, int height, int nchannels) {
        return new ImageSpec(create0(width, height, nchannels));
    }

    private native static long create0(int width, int height, int nchannels);

    public int getWidth() {
        return width0(peer);
    }

    private native int width0(long peer);

    public int getHeight() {
        return height0(peer);
    }

    private native int height0(long peer);

    public int getChannelCount() {
        return nchannels0(peer);
    }

    private native int nchannels0(long peer);

    public void setIntAttribute(String name, int value) {
        Preconditions.checkNotNull(name);
        attributei0(peer, name.getBytes(StandardCharsets.UTF_8), value);
    }

    private native void attributei0(long peer, byte[] name, int value);

    public void setStringAttribute(String name, String value) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(value);
        attributestr0(
            peer,
            name.getBytes(StandardCharsets.UTF_8),
            value.getBytes(StandardCharsets.UTF_8));
    }

    private native void attributestr0(long peer, byte[] name, byte[] value);

    /**
     * The caller's default is passed to the native lookup together with the name. A null name
     * fails in checkNotNull with NullPointerException before any native call.
     */
    public int getIntAttribute(String name, int defaultValue) {
        Preconditions.checkNotNull(name);
        return get_int_attribute0(
            peer,
            name.getBytes(StandardCharsets.UTF_8),
            defaultValue);
    }

    private native int get_int_attribute0(
        long peer,
        byte[] name,
        int defaultValue);

    public float getFloatAttribute(String name, float defaultValue) {
        Preconditions.checkNotNull(name);
        return get_float_attribute0(
            peer,
            name.getBytes(StandardCharsets.UTF_8),
            defaultValue);
    }

    private native float get_float_attribute0(
        long peer,
        byte[] name,
        float defaultValue);

    /**
     * Both name and default must be non-null. The native result bytes are decoded as UTF-8, so an
     * empty array gives an empty string.
     */
    public String getStringAttribute(String name, String defaultValue) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(defaultValue);
        final byte[] nativeValue = get_string_attribute0(
            peer,
            name.getBytes(StandardCharsets.UTF_8),
            defaultValue.getBytes(StandardCharsets.UTF_8));
        return new String(nativeValue, StandardCharsets.UTF_8);
    }

    private native byte[] get_string_attribute0(
        long peer,
        byte[] name,
        byte[] defaultValue);

    /**
     * Releases the native spec through dispose0; peer is final and keeps its old value afterwards.
     */
    @Override
    public void dispose() {
        dispose0(peer);
    }

    private native void dispose0(long peer);


    @Override
    public String toString() {

        return "ImageSpec{"
            + "peer=0x" + Long.toHexString(peer)
            + '}';

    }

}
