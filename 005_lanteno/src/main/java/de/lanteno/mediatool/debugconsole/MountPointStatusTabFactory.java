/*
 * Creates a new mount point status tab descriptor on each call.
 */
package de.lanteno.mediatool.debugconsole;

public class MountPointStatusTabFactory {
    public MountPointStatusTab createStatusTab() {
        return new MountPointStatusTab();
    }
}
