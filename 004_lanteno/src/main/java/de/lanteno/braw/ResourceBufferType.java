/*
 * Maps each resource buffer type to the integer code of its four-character tag, and maps codes
 * back to types.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

// Resource buffer types, identified by their FourCC code
public enum ResourceBufferType {
    blackmagicRawResourceTypeBufferCPU(FourCC.codeOf("cpub")),
    blackmagicRawResourceTypeBufferMetal(FourCC.codeOf("metb")),
    blackmagicRawResourceTypeBufferCUDA(FourCC.codeOf("cudb")),
    blackmagicRawResourceTypeBufferOpenCL(FourCC.codeOf("oclb"));

    public final int code;

    ResourceBufferType(int code) {
        this.code = code;
    }

    /**
     * Scans the four constants in order. A code that matches none throws IllegalArgumentException,
     * which names the code in its four-character form.
     */
    public static ResourceBufferType fromCode(int code) {
        for (ResourceBufferType v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown type: " + FourCC.toFourCcString(code));
    }
}
