package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFAllocatorRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;

/**
 * Basic interface for VideoToolbox sessions, providing Get/SetProperty functions.
 */
@NativeLibrary("AppleFrameworks")
@PlatformTarget("VideoToolbox/VTSession.h")
public class VTSession extends Library {

    static {
        // Loaded during class initialisation, before the first call of any native Get/Set function
        // in this class.
        loadLibraries(VTSession.class);
    }

    /** A wrapper for a reference to a session. */
    @PlatformTarget("VideoToolbox/VTSession.h")
    public static class VTSessionRef<T extends VTSessionRef<T>> extends CFTypeRef<T> {

        /**
         * T is the concrete wrapper type, and type must be that same class. Subclasses such as
         * VTDecompressionSessionRef pass their own class so the base type knows which wrapper it
         * holds. The constructor is protected, so only subclasses create session wrappers.
         */
        protected VTSessionRef(long peer, Class<T> type) {
            super(peer, type);
        }
    }

    /**
     * Copies the dictionary of the properties supported by a session.
     *
     * @param session A session.
     * @param supportedPropertyDictionaryOut Points to a new reference to the dictionary.
     * @return Returns noErr if the dictionary is obtained successfully. See VTSession.h for return values.
     */
    public static native int VTSessionCopySupportedPropertyDictionary(VTSessionRef session,
            Pointer<CFDictionaryRef> supportedPropertyDictionaryOut);

    /**
     * Obtains the value of a property of an existing session.
     * The property keys are defined in VTCompressionProperties.h and VTDecompressionProperties.h.
     *
     * @param session A session.
     * @param propertyKey The key for the property to be obtained.
     * @param allocator The allocator to use to create the property value.
     * @param propertyValueOut Points to a new reference to the property value.
     * @return Returns noErr if the property is obtained successfully. See VTSession.h for return values.
     */
    public static native int VTSessionCopyProperty(VTSessionRef session, CFStringRef propertyKey,
            CFAllocatorRef allocator, Pointer<? extends CFTypeRef> propertyValueOut);

    /**
     * Sets the value of a property on a session.
     * The property keys are defined in VTCompressionProperties.h and VTDecompressionProperties.h.
     *
     * @param session A session.
     * @param propertyKey The key for the property to be set
     * @param propertyValue The new value for the property.
     * @return Returns noErr if the property is set successfully. See VTSession.h for return values.
     */
    public static native int VTSessionSetProperty(VTSessionRef session, CFStringRef propertyKey,
            CFTypeRef propertyValue);

    /**
     * Sets one or more property values for a session.
     * The property keys are defined in VTCompressionProperties.h and VTDecompressionProperties.h.
     *
     * @param session A session.
     * @param propertyDictionary Dictionary of properties and their values to set.
     * @return Returns noErr if all of the properties were set successfully. See VTSession.h for return values.
     */
    public static native int VTSessionSetProperties(VTSessionRef session,
            CFDictionaryRef propertyDictionary);
}
