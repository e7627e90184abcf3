/*
 * JNA structure that pairs the decode callback with its refcon. getFieldOrder fixes the native
 * layout with the callback first and the refcon second, and each listed name must match a field
 * exactly.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VTDecompressionOutputCallbackRecord extends Structure {
    public VideoToolbox.VTDecompressionOutputCallback decompressionOutputCallback;
    public Pointer decompressionOutputRefCon;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("decompressionOutputCallback", "decompressionOutputRefCon");
    }
}
