/*
 * Wraps a Disk Arbitration disk reference and exposes its BSD name, description dictionary,
 * IOMedia handle, and asynchronous unmount and eject requests. Instances come from
 * createFromBSDName against a session or from a raw pointer. getDebugInfo copies the description
 * once and passes it to small typed getters. Each getter casts the dictionary value to the CF type
 * its key holds and converts it to a Java value or null.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.support.NativeConstant;
import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFData;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.base.LineSeparators;

import java.net.URL;

public class DADisk extends CFType {

    public DADisk() {
    }

    @SuppressWarnings("WeakerAccess")
    public DADisk(Pointer pointer) {
        super(pointer);
    }

    /**
     * Uses the default allocator; under CoreFoundation's Create rule the caller owns the returned
     * disk reference.
     */
    public static DADisk createFromBSDName(DASession session, String bsdName) {
        return DiskArbitration.INSTANCE.DADiskCreateFromBSDName(CFAllocator.DEFAULT, session, bsdName);
    }

    /**
     * Copy rule: the caller owns the returned dictionary; getDebugInfo treats a null result as
     * having no description.
     */
    @SuppressWarnings("unused")
    public CFDictionary copyDiskDescription() {
        return DiskArbitration.INSTANCE.DADiskCopyDescription(this);
    }

    public String getBSDName() {
        return DiskArbitration.INSTANCE.DADiskGetBSDName(this);
    }

    /**
     * Returns the IOMedia object handle as a plain int; as a Copy call it hands ownership to the
     * caller.
     */
    public int copyIOMedia() {
        return DiskArbitration.INSTANCE.DADiskCopyIOMedia(this);
    }

    @Override
    public String toString() {
        // Calls into Disk Arbitration each time, so the wrapped pointer must still be valid
        // whenever the disk is printed.
        return "DADisk<bsd name=" + getBSDName() + " " + getPointer() + ">";
    }


    /**
     * Requests an unmount with default options and a null context pointer; the call returns at
     * once and the outcome goes to a DADisk$1 built with this disk.
     */
    public void unmountAndEject() {
        DiskArbitration.INSTANCE.DADiskUnmount(
                this,
                DiskArbitration.kDADiskUnmountOptionDefault,
                new DADisk$1(this),
                null);
    }

    /**
     * Same pattern for eject: default options, null context, and the result delivered to a
     * DADisk$2 bound to this disk.
     */
    public void eject() {
        DiskArbitration.INSTANCE.DADiskEject(
            this,
            DiskArbitration.kDADiskEjectOptionDefault,
            new DADisk$2(this),
            null);
    }

    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();

        // Copied once and read by every getter below; when it is null only the bsdName and pointer
        // lines are produced.
        CFDictionary cfDictionary = copyDiskDescription();

        sb.append("bsdName = ").append(getBSDName());
        sb.append(LineSeparators.lineSeparator());

        sb.append("pointer = ").append(getPointer());

        if (cfDictionary != null) {
            // The separators up to here are the platform line separator, while each field line
            // below ends in a plain \n.
            sb.append(LineSeparators.lineSeparator());

            sb.append("volumeName = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionVolumeNameKey)).append("\n");
            sb.append("volumePath = ").append(getURL(cfDictionary, DiskArbitration.DADiskDescriptionVolumePathKey)).append("\n");
            sb.append("deviceGUID = ").append(getData(cfDictionary, DiskArbitration.DADiskDescriptionDeviceGUIDKey)).append("\n");

            sb.append("volumeUUID = ").append(getUUID(cfDictionary, DiskArbitration.DADiskDescriptionVolumeUUIDKey)).append("\n");
            sb.append("mediaName = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionMediaNameKey)).append("\n");
            sb.append("mediaKind = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionMediaKindKey)).append("\n");
            sb.append("volumeKind = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionVolumeKindKey)).append("\n");
            sb.append("deviceProtocol = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionDeviceProtocolKey)).append("\n");
            sb.append("mediaPath = ").append(getString(cfDictionary, DiskArbitration.DADiskDescriptionMediaPathKey)).append("\n");
            sb.append("mediaUID = ").append(getUUID(cfDictionary, DiskArbitration.DADiskDescriptionMediaUUIDKey)).append("\n");

            sb.append("mediaWhole = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionMediaWholeKey)).append("\n");
            sb.append("mediaLeaf = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionMediaLeafKey)).append("\n");
            sb.append("volumeMountable = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionVolumeMountableKey)).append("\n");
            sb.append("volumeNetwork = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionVolumeNetworkKey)).append("\n");
            sb.append("mediaWritable = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionMediaWritableKey)).append("\n");
            sb.append("deviceInternal = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionDeviceInternalKey)).append("\n");
            sb.append("mediaEjectable = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionMediaEjectableKey)).append("\n");
            sb.append("mediaRemovable = ").append(getBoolean(cfDictionary, DiskArbitration.DADiskDescriptionMediaRemovableKey)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Each getter casts the value to the type its key stores, so a value of another type throws
     * ClassCastException; a null value gives null, which the builder prints as "null".
     */
    private static Boolean getBoolean(CFDictionary cfDictionary, NativeConstant<CFString> key) {
        CFBoolean cfBoolean = (CFBoolean) cfDictionary.getValue(key.value());
        if (cfBoolean == null) return null;
        return cfBoolean.get();
    }

    private static String getString(CFDictionary cfDictionary, NativeConstant<CFString> key) {
        CFString cfString = (CFString) cfDictionary.getValue(key.value());
        if (cfString == null) return null;
        return cfString.get();
    }

    private static String getData(CFDictionary cfDictionary, NativeConstant<CFString> key) {
        CFData cfData = (CFData) cfDictionary.getValue(key.value());
        if (cfData == null) return null;

        byte[] data = cfData.get();
        // Two hex digits per byte, so the capacity is exactly the length times two.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask widens the byte to 0..255 before formatting; bytes {0x0A, 0xFF} produce
            // "0aff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String getUUID(CFDictionary cfDictionary, NativeConstant<CFString> key) {
        CFUUID cfuuid = (CFUUID) cfDictionary.getValue(key.value());
        if (cfuuid == null) return null;
        return cfuuid.asString();
    }

    private static URL getURL(CFDictionary cfDictionary, NativeConstant<CFString> key) {
        CFURL cfurl = (CFURL) cfDictionary.getValue(key.value());
        if (cfurl == null) return null;
        return cfurl.get();
    }
}
