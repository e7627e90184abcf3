package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * Called on the session's run loop when a matching disk disappears.
 */
public interface DiskArbitration$DADiskDisappearedCallback extends Callback {
    void invoke(DADisk disk, Pointer context);
}
