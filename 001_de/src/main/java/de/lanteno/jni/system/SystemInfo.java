/*
 * Hardware query API: create() returns the native MachineImpl, and close() is redeclared without
 * checked exceptions, so try-with-resources needs no catch.
 */
package de.lanteno.jni.system;

import java.util.List;

import javax.annotation.Nonnull;

public interface SystemInfo extends AutoCloseable
{

    static SystemInfo create()
    {
        return new MachineImpl();
    }

    String getVendor2();

    String getModel2();

    String getPlatformUuid();

    String getSerialNumber2();

    String getSystemVolumeSerialNumber2();

    @Nonnull
    List<NIC> getNetworkInterfaces();

    @Nonnull
    List<HardDrive> getHardDrives2();

    @Override
    void close();

}
