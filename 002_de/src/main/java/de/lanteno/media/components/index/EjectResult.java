package de.lanteno.media.components.index;

/**
 * Outcome of MountPoint.eject; only OK means no error was reported.
 */
public enum EjectResult {
    /**
     * device has been ejected successfully
     * */
    OK,
    /**
     * ejection failed because device is busy (possibly: opened files on the device)
     * */
    DEVICE_BUSY,
    /**
     * ejection failed because of some other error
     * */
    ERROR,
    /**
     * ejection not supported on the specified device type
     * */
    NOT_SUPPORTED
}
