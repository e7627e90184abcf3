/*
 * Gives access to a native ARRI version 3 file header located at a given address. Each section
 * accessor asks native code for that section's address within the header and wraps it in a new
 * typed view. The decoder compares the root section's magic number against ARRI_HDE_MAGIC to tell
 * HDE-compressed frames from plain ones.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Struct;

public class ArriFileHeaderV3 extends Struct<ArriFileHeaderV3> {
    /**
     * Computed by a native call when the class initializes, so the native method must already be
     * linked or initialization fails with an error.
     */
    public static final long SIZEOF = SIZEOF();
    public static final int ARRI_MAGIC = 1230131777;

    /**
     * Compared with rootInfo().MagicNum() by the video decoder to decide whether a frame needs HDE
     * expansion first.
     */
    public static final int ARRI_HDE_MAGIC = 1096303683;

    @NativeFunction
    private static native long SIZEOF();

    /// Constructs an ArriFileHeaderV3 object to access the ARRI header at the given address.
    public ArriFileHeaderV3(long peer) {
        super(peer);
    }

    public RootInformation rootInfo() {
        // Each call builds a fresh wrapper around the address returned by native code; no wrapper
        // is cached.
        return new RootInformation(rootInfo(peer));
    }

    private static native long rootInfo(long ptr);

    public ImageDataInformation imageDataInfo() {
        return new ImageDataInformation(imageDataInfo(peer));
    }

    private static native long imageDataInfo(long ptr);

    public ImageContentInformation imageContentInfo() {
        return new ImageContentInformation(imageContentInfo(peer));
    }

    private static native long imageContentInfo(long ptr);

    public CameraDeviceInformation cameraDeviceInfo() {
        return new CameraDeviceInformation(cameraDeviceInfo(peer));
    }

    private static native long cameraDeviceInfo(long ptr);

    public LensDataInformation lensDataInfo() {
        return new LensDataInformation(lensDataInfo(peer));
    }

    private static native long lensDataInfo(long ptr);

    public VfxInformation vfxInfo() {
        return new VfxInformation(vfxInfo(peer));
    }

    private static native long vfxInfo(long ptr);

    public ClipInformation clipInfo() {
        return new ClipInformation(clipInfo(peer));
    }

    private static native long clipInfo(long ptr);
}
