/*
 * Holds one drive's vendor, name, serial and coded location, connection and medium as raw native
 * values. The getters translate them on every call: strings go through MachineImpl.decodeString,
 * and codes go through each enum's fromCode.
 */
package de.lanteno.jni.system;

public final class HardDrive {

    /**
     * Only the native side assigns these fields, because this code has no setters and only a
     * package-private no-argument constructor.
     */
    private byte[] vendor;
    private byte[] name;
    private int location;
    private int connection;
    private int medium;
    private byte[] serial;
    private boolean systemDrive;

    static native void initIDs();

    HardDrive(){}

    public enum Location {
        INTERNAL,
        EXTERNAL;

        /**
         * Maps 1 to INTERNAL and 2 to EXTERNAL. Zero or any other code yields null, so getLocation
         * can return null.
         */
        static Location fromCode(int code) {
            switch(code) {
                case (1): return INTERNAL;
                case (2): return EXTERNAL;
                default: return null;
            }
        }
    }

    public enum Connection {
        /**
         *Peripheral Component Interconnect
         */
        PCI,
        /**
         * Universal Serial Bus
         */
        USB,
        /**
         * Small Computer System Interface
         */
        SCSI;

        /**
         * Maps 1 to PCI, 2 to USB and 3 to SCSI; for example, code 4 yields null.
         */
        static Connection fromCode(int code) {
            switch(code) {
                case (1): return PCI;
                case (2): return USB;
                case (3): return SCSI;
                default: return null;
            }
        }
    }

    public enum Medium {
        /**
         * Solid State Drive
         */
        SSD,
        ROTATIONAL;

        /**
         * Maps 1 to SSD and 2 to ROTATIONAL; any other code yields null.
         */
        static Medium fromCode(int code) {
            switch(code) {
                case (1): return SSD;
                case (2): return ROTATIONAL;
                default: return null;
            }
        }

    }

    /**
     * Returns null when the native bytes are null or empty; the same holds for getName and
     * getSerial.
     */
    public String getVendor() {
        return MachineImpl.decodeString(vendor);
    }

    public String getName() {
        return MachineImpl.decodeString(name);
    }

    public Location getLocation() {
        return Location.fromCode(this.location);
    }

    public Connection getConnection() {
        return Connection.fromCode(this.connection);
    }

    public Medium getMedium() {
        return Medium.fromCode(this.medium);
    }

    public String getSerial() {
        return MachineImpl.decodeString(serial);
    }


}
