/*
 * Holds one OpenCL device entry. R3DDecoderOptions.useOpenCLDevice passes its platform and device
 * ids to native code, and the platform and device names are kept as bytes and decoded as UTF-8 on
 * each call.
 */
package de.lanteno.red;

import java.nio.charset.StandardCharsets;

public class OpenCLDeviceInfo {

    public OpenCLDeviceInfo(long platform_id, long device_id, byte[] platform_name, byte[] name) {
        this.platform_id = platform_id;
        this.device_id = device_id;
        this.platform_name = platform_name;
        this.name = name;
    }

    final long platform_id;
    final long device_id;
    final byte[] platform_name;
    final byte[] name;

    public String platform_name() {
        return new String(platform_name, StandardCharsets.UTF_8);
    }
    public String name() {
        return new String(name, StandardCharsets.UTF_8);
    }

}
