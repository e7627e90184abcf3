/*
 * JNA mirror of the C callback record given to VTDecompressionSessionCreate: the output callback
 * plus an opaque refCon that is passed back to it.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VTDecompressionOutputCallbackRecord extends Structure {
    public VideoToolbox.VTDecompressionOutputCallback decompressionOutputCallback;
    public Pointer decompressionOutputRefCon;

    /**
     * JNA lays out the struct in this order, so it must match the C field order.
     */
    protected List getFieldOrder() {
        return
                Arrays.asList(
                        "decompressionOutputCallback",
                        "decompressionOutputRefCon");
    }
}
