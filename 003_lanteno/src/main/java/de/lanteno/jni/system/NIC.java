/*
 * Holds one network card as the native side reports it: primary and physical flags, vendor and
 * model bytes, and the permanent MAC. MachineId filters on isPhysical and isPrimary and then reads
 * getMac.
 */
package de.lanteno.jni.system;

import com.google.common.io.BaseEncoding;

import de.lanteno.util.HardwareSupport;

public final class NIC {

    /**
     * Vendor and model have no setters and are assigned only natively; the flags and the MAC also
     * have package-private setters.
     */
    private boolean primary;
    private boolean physical;
    private byte[] vendor;
    private byte[] model;

    private byte[] permanentMac;

    static native void initIDs();

    NIC() {
    }

    void setPermanentMac(byte[] permanentMac) {
        this.permanentMac = permanentMac;
    }

    void setPhysical(boolean physical) {
        this.physical = physical;
    }

    void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getVendor() {
        return MachineImpl.decodeString(vendor);
    }

    public String getModel() {
        return MachineImpl.decodeString(model);
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isPhysical() {
        return physical;
    }

    /**
     * Null when no MAC was stored. On Windows the stored bytes are text: they are decoded, then
     * read as hexadecimal, so "001A2B3C4D5E" becomes six bytes. Elsewhere the bytes are the
     * address itself. Each call builds a new MacAddress.
     */
    public MacAddress getMac() {
        if(permanentMac == null) {
            return null;
        }
        if(HardwareSupport.isWindows()) {
            return new MacAddress(BaseEncoding.base16().decode(MachineImpl.decodeString(permanentMac)));
        } else {
            return new MacAddress(permanentMac);
        }
    }

}
