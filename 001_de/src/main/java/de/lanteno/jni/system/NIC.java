/*
 * Holds one network interface as reported by native code: flags set through package-private
 * setters, and raw byte fields that the getters decode on each call. Names are decoded with the
 * platform charset and are null when absent.
 */
package de.lanteno.jni.system;

import com.google.common.io.BaseEncoding;

import de.lanteno.process.Platform;

/**
 * Get basic network interface information from current host.
 */
public final class NIC
{

    static native void initIDs();

    private boolean primary;
    private boolean physical;
    private byte[] vendor;
    private byte[] model;
    private byte[] permanentMac;

    NIC()
    {
    }

    void setPermanentMac(byte[] permanentMac)
    {
        this.permanentMac = permanentMac;
    }

    void setPhysical(boolean physical)
    {
        this.physical = physical;
    }

    void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    public String getVendorName()
    {
        return MachineImpl.decodeString(vendor);
    }

    public String getModelName()
    {
        return MachineImpl.decodeString(model);
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public boolean isPhysical()
    {
        return physical;
    }

    public MacAddress getPermanentMac()
    {
        if (permanentMac == null)
        {
            return null;
        }
        if (Platform.isWindows())
        {
            // On Windows the bytes hold UTF-16LE hex text, which is decoded to raw bytes, so the
            // text 001A2B3C4D5E gives six bytes. Each call builds a new MacAddress.
            return new MacAddress(BaseEncoding.base16().decode(MachineImpl.decodeString(permanentMac)));
        }
        else
        {
            return new MacAddress(permanentMac);
        }
    }

}
