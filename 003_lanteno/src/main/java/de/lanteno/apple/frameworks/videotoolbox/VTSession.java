/*
 * Base wrapper shared by compression and decompression sessions that reads and writes session
 * properties keyed by CFString. copySupportedPropertyDictionary checks its status through
 * VideoToolboxErrorCode. copyProperty and setProperty instead throw a RuntimeException that names
 * the key and the status.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.corefoundation.CFTypeCaster;

/**CFType for VideoToolbox.
 */
public class VTSession extends CFType {

    public VTSession() {
    }
    public VTSession(Pointer peer) {
        super(peer);
    }

    public CFDictionary copySupportedPropertyDictionary() {
        CFDictionary.Ref ref = CFDictionary.byReference();
        int status = VideoToolbox.INSTANCE.VTSessionCopySupportedPropertyDictionary(this, ref);
        VideoToolboxErrorCode.checkStatus(status);
        return ref.cfDictionary();
    }

    /**
     * Passes the default allocator and lets CFTypeCaster wrap the returned pointer in a matching
     * CFType subclass. Under the Copy rule the caller owns the result.
     */
    public CFType copyProperty(CFString key) {
        PointerByReference value = new PointerByReference();
        int status = VideoToolbox.INSTANCE.VTSessionCopyProperty(this, key, CFAllocator.DEFAULT, value);
        if (status != 0) {
            throw new RuntimeException("unable to copy property " + key.get() + ": " + status);
        }
        return CFTypeCaster.fromPeer(value.getValue());
    }


    public void setProperty(CFString key, CFType value) {
        int status = VideoToolbox.INSTANCE.VTSessionSetProperty(this, key, value);
        if (status != 0) {
            throw new RuntimeException("unable to set property " + key.get() + ": " + status);
        }
    }

}
