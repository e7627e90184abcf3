/*
 * Lists where a resource is read and written, CPU or GPU. Each constant carries the integer code
 * built from its four-character tag.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum ResourceUsage {
    blackmagicRawResourceUsageReadCPUWriteCPU(FourCC.toInt("rcwc")),
    blackmagicRawResourceUsageReadGPUWriteGPU(FourCC.toInt("rgwg")),
    blackmagicRawResourceUsageReadGPUWriteCPU(FourCC.toInt("rgwc")),
    blackmagicRawResourceUsageReadCPUWriteGPU(FourCC.toInt("rcwg"));

    public final int code;
    
    ResourceUsage(int code) {
        this.code = code;
    }
}
