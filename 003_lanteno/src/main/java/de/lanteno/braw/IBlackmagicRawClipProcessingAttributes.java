/*
 * Reads and writes a clip's processing attributes, each identified by the fourCC code of a
 * ClipProcessingAttribute.
 */
package de.lanteno.braw;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRawClipProcessingAttributes extends IUnknown {

    IBlackmagicRawClipProcessingAttributes(long peer) {
        super(peer);
    }

    public Variant getAttribute(ClipProcessingAttribute attribute) {
        Pointer<?> wrap = STDLib.calloc(1L, Library.pointerSize);
        try {
            // As with clip metadata, the native return value is the variant type code used to
            // decode the slot, not a status.
            int result = GetClipAttribute(this.handle, attribute.fourCC, wrap.getPeer());
            BlackmagicRawVariantType type = BlackmagicRawVariantType.fromValue(result);
            return Variant.fromPointer(wrap, type);
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int GetClipAttribute(long peer, int attribute, long outVariant);


    public void setAttribute(ClipProcessingAttribute attribute, Variant value) {
        // Only string variants can be written; any other type fails with IllegalArgumentException
        // before native code is called.
        Preconditions.checkArgument(value.getType() == BlackmagicRawVariantType.blackmagicRawVariantTypeString);
        RawException.check(SetStringClipAttribute(this.handle, attribute.fourCC, (String) value.getValue()));
    }

    private native int SetStringClipAttribute(long peer, int attribute, String value);
}
