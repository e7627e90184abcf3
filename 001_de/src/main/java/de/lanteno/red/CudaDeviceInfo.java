/*
 * Holds one CUDA device entry: the PCI bus id that useCudaDevice hands to native code, plus name
 * bytes decoded as UTF-8 on each name() call.
 */
package de.lanteno.red;

import java.nio.charset.StandardCharsets;

public class CudaDeviceInfo {

    public CudaDeviceInfo(int pci_bus_id, byte[] name) {
        this.pci_bus_id = pci_bus_id;
        this.nameBytes = name;
    }

    public final int pci_bus_id;
    final byte[] nameBytes;

    public String name() {
        return new String(nameBytes, StandardCharsets.UTF_8);
    }
}
