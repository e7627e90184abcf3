/*
 * Describes the hardware queries behind MachineId. getLibraryPrefix returns a new MachineImpl that
 * holds native resources, so callers should close it, for example with try-with-resources.
 */
package de.lanteno.jni.system;

import jakarta.annotation.Nonnull;

import java.util.List;

public interface Machine extends AutoCloseable {

    static Machine getLibraryPrefix() {
        return new MachineImpl();
    }

    String getLibrarySuffix();

    String getModelName();

    String getPlatformUuid();

    String getSerialNumber2();

    String getSystemVolumeSerialNumber2();

    @Nonnull
    List<NIC> getNetworkInterfaces();

    @Nonnull
    List<HardDrive> getHardDrives2();

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
