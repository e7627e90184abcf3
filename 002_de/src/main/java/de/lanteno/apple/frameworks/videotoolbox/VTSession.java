/*
 * Base for compression and decompression sessions that reads and writes session properties through
 * the VideoToolbox binding. copySupportedPropertyDictionary reports failure through
 * VideoToolboxError.throwIfError. copyProperty and setProperty instead throw a RuntimeException
 * naming the key and the numeric status.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFObjectFactory;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;

@SuppressWarnings("unused")
public class VTSession extends CFType {
    public VTSession() {
    }

    public VTSession(final Pointer pointer) {
        super(pointer);
    }

    public CFDictionary copySupportedPropertyDictionary() {
        final CFDictionary.Ref dictionary = CFDictionary.byReference();
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTSessionCopySupportedPropertyDictionary(this, dictionary));
        return dictionary.cfDictionary();
    }

    public CFType copyProperty(CFString key) {
        PointerByReference value = new PointerByReference();
        // The value comes back as a raw pointer because its type depends on the key.
        // CFObjectFactory.fromPointer then builds the matching CFType.
        int errorCode = VideoToolbox.INSTANCE.VTSessionCopyProperty(this, key, CFAllocator.DEFAULT, value);
        if(errorCode != 0)
            throw new RuntimeException("unable to copy property " + key.get() + ": " + errorCode);
        return CFObjectFactory.fromPointer(value.getValue());
    }

    public void setProperty(CFString propertyKey, CFType propertyValue) {
        // Any nonzero status counts as failure.
        int errorCode = VideoToolbox.INSTANCE.VTSessionSetProperty(this, propertyKey, propertyValue);
        if(errorCode != 0)
            throw new RuntimeException("unable to set property " + propertyKey.get() + ": " + errorCode);
    }
}
