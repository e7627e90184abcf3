package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.util.GlobalVariable;
import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

/**
 * JNA binds each method by name to the exported C symbol, so names and parameter order must match
 * the C declarations noted above them.
 */
public interface DiskArbitration extends Library {

    /**
     * Name of the macOS framework that JNA loads, also used to look up the exported key globals.
     */
    String LIB_NAME = "DiskArbitration";

    // Keys of the DADiskRef description dictionary.
    GlobalVariable<CFString> DADiskDescriptionVolumeKindKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumeKindKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionVolumeMountableKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumeMountableKey", CFString.class );

    /**
     * Holds a CFString; DADisk reads it with getString.
     */
    GlobalVariable<CFString> DADiskDescriptionVolumeNameKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumeNameKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionVolumeNetworkKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumeNetworkKey", CFString.class );

    /**
     * Holds a CFURL; DADisk reads it with getURL.
     */
    GlobalVariable<CFString> DADiskDescriptionVolumePathKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumePathKey", CFString.class );

    /**
     * Holds a CFUUID; DADisk reads it with getUUID.
     */
    GlobalVariable<CFString> DADiskDescriptionVolumeUUIDKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionVolumeUUIDKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionMediaEjectableKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaEjectableKey", CFString.class );

    /**
     * Holds a CFString.
     */
    GlobalVariable<CFString> DADiskDescriptionMediaKindKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaKindKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionMediaLeafKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaLeafKey", CFString.class );

    /**
     * Holds a CFString.
     */
    GlobalVariable<CFString> DADiskDescriptionMediaNameKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaNameKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionMediaRemovableKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaRemovableKey", CFString.class );

    /**
     * Holds a CFUUID.
     */
    GlobalVariable<CFString> DADiskDescriptionMediaUUIDKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaUUIDKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionMediaWholeKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaWholeKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionMediaWritableKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaWritableKey", CFString.class );

    /**
     * Holds a CFString.
     */
    GlobalVariable<CFString> DADiskDescriptionMediaPathKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionMediaPathKey", CFString.class );

    /**
     * Holds CFData; DADisk reads it with getData as hex.
     */
    GlobalVariable<CFString> DADiskDescriptionDeviceGUIDKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionDeviceGUIDKey", CFString.class );

    /* CFBoolean */

    GlobalVariable<CFString> DADiskDescriptionDeviceInternalKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionDeviceInternalKey", CFString.class );

    /**
     * Holds a CFString.
     */
    GlobalVariable<CFString> DADiskDescriptionDeviceProtocolKey = GlobalVariable.of( LIB_NAME, "kDADiskDescriptionDeviceProtocolKey", CFString.class );

    // Options to pass to the DADiskUnmount() function.

    int kDADiskUnmountOptionDefault = 0x00000000;
    /**
     * Distinct bits, so the options can be combined with | before being passed as the int options
     * argument.
     */
    int kDADiskUnmountOptionForce = 0x00080000;
    int kDADiskUnmountOptionWhole = 0x00000001;
    // Options to pass to the function DADiskEject.

    int kDADiskEjectOptionDefault = 0x00000000;

    /**
     * Loaded when the interface is first initialized. If the framework cannot be found, JNA throws
     * UnsatisfiedLinkError, which surfaces at first use of any member.
     */
    DiskArbitration INSTANCE = Native.loadLibrary( LIB_NAME, DiskArbitration.class );

    // DASessionRef DASessionCreate( CFAllocatorRef allocator )
    DASession DASessionCreate( CFAllocator allocator );

    // void DASessionScheduleWithRunLoop( DASessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    void DASessionScheduleWithRunLoop( DASession session, CFRunLoop runLoop, CFString runLoopMode );

    // void DASessionUnscheduleFromRunLoop( DASessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    void DASessionUnscheduleFromRunLoop( DASession session, CFRunLoop runLoop, CFString runLoopMode );

    // void DARegisterDiskAppearedCallback( DASessionRef session, CFDictionaryRef match, DADiskAppearedCallback callback, void * context )
    void DARegisterDiskAppearedCallback( DASession session, CFDictionary match, DADiskAppearedCallback callback, Pointer context );

    // void DARegisterDiskDisappearedCallback( DASessionRef session, CFDictionaryRef match, DADiskDisappearedCallback callback, void * context )
    void DARegisterDiskDisappearedCallback( DASession session, CFDictionary match, DADiskDisappearedCallback callback, Pointer context );

    // void DARegisterDiskEjectApprovalCallback( DAApprovalSessionRef session, CFDictionaryRef match, DADiskEjectApprovalCallback callback, void * context )
    void DARegisterDiskEjectApprovalCallback( DAApprovalSession session, CFDictionary match, DADiskEjectApprovalCallback callback, Pointer context );

    // void DARegisterDiskDescriptionChangedCallback( DASessionRef session, CFDictionaryRef match, CFArrayRef watch, DADiskDescriptionChangedCallback callback, void * context )
    void DARegisterDiskDescriptionChangedCallback( DASession session, CFDictionary match, CFArray watch, DADiskDescriptionChangedCallback callback, Pointer context );

    // void DADiskUnmount( DADiskRef disk, DADiskUnmountOptions options, DADiskUnmountCallback callback, void * context )
    void DADiskUnmount( DADisk disk, int options, DADiskUnmountCallback callback, Pointer context );

    // void DADiskEject( DADiskRef disk, DADiskEjectOptions options, DADiskEjectCallback callback, void * context )
    void DADiskEject( DADisk disk, int options, DADiskEjectCallback callback, Pointer context );

    // const char * DADiskGetBSDName( DADiskRef disk )
    String DADiskGetBSDName( DADisk disk );

    // CFDictionaryRef DADiskCopyDescription( DADiskRef disk )
    CFDictionary DADiskCopyDescription( DADisk disk );

    // DADiskRef DADiskCopyWholeDisk( DADiskRef disk )
    DADisk DADiskCopyWholeDisk( DADisk disk );

    /**
     * Returns the io_service_t handle as an int.
     */
    int DADiskCopyIOMedia( DADisk disk );

    // DADiskRef DADiskCreateFromBSDName( CFAllocatorRef allocator, DASessionRef session, const char * name )
    DADisk DADiskCreateFromBSDName( CFAllocator allocator, DASession session, String name );

    // CFTypeID DASessionGetTypeID( void )
    long DASessionGetTypeID();

    // DAApprovalSessionRef DAApprovalSessionCreate( CFAllocatorRef allocator )
    DAApprovalSession DAApprovalSessionCreate( CFAllocator allocator );

    // CFTypeID DAApprovalSessionGetTypeID( void )
    long DAApprovalSessionGetTypeID();

    // void DAApprovalSessionScheduleWithRunLoop( DAApprovalSessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    void DAApprovalSessionScheduleWithRunLoop( DAApprovalSession session, CFRunLoop runLoop, CFString runLoopMode );

    // void DAApprovalSessionUnscheduleFromRunLoop( DAApprovalSessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    void DAApprovalSessionUnscheduleFromRunLoop( DAApprovalSession session, CFRunLoop runLoop, CFString runLoopMode );

    // void DARegisterDiskMountApprovalCallback( DAApprovalSessionRef session, CFDictionaryRef match, DADiskMountApprovalCallback callback, void * context )
    void DARegisterDiskMountApprovalCallback( DAApprovalSession session, CFDictionary match, DADiskMountApprovalCallback callback, Pointer context );

    // void DARegisterDiskUnmountApprovalCallback( DAApprovalSessionRef session, CFDictionaryRef match, DADiskUnmountApprovalCallback callback, void * context )
    void DARegisterDiskUnmountApprovalCallback( DAApprovalSession session, CFDictionary match, DADiskUnmountApprovalCallback callback, Pointer context );

    // void DARegisterDiskPeekCallback( DASessionRef session, CFDictionaryRef match, CFIndex order, DADiskPeekCallback callback, void * context )
    void DARegisterDiskPeekCallback( DASession session, CFDictionary match, NativeLong order, DADiskPeekCallback callback, Pointer context );

    // int DADissenterGetStatus( DADissenterRef dissenter )
    int DADissenterGetStatus( DADissenter dissenter );

    // CFStringRef DADissenterGetStatusString( DADissenterRef dissenter )
    CFString DADissenterGetStatusString( DADissenter dissenter );

    // DADissenterRef DADissenterCreate( CFAllocatorRef allocator, int status, CFStringRef statusString )
    DADissenter DADissenterCreate( CFAllocator allocator, int status, CFString statusString );

    /**
     * JNA invokes the single method of a Callback interface whatever its name. This is why names
     * such as onUnmountComplete work, and why adding a second method would break the binding.
     */
    interface DADiskAppearedCallback extends Callback {
        // void ( DADiskRef disk, void * context )
        void invoke( DADisk disk, Pointer context );
    }

    interface DADiskDisappearedCallback extends Callback {
        // void ( DADiskRef disk, void * context )
        void invoke( DADisk disk, Pointer context );
    }

    // This callback is invoked when the description of a disk changes.
    interface DADiskDescriptionChangedCallback extends Callback {
        // void ( DADiskRef disk, CFArrayRef keys, void * context )
        void invoke( DADisk disk, CFArray keys, Pointer context );
    }

    // The callback is invoked when the unmount attempt is complete.
    interface DADiskUnmountCallback extends Callback {
        // void ( DADiskRef disk, DADissenterRef dissenter, void * context )
        void onUnmountComplete( DADisk disk, DADissenter dissenter, Pointer context );
    }

    /**
     * The returned dissenter is the answer to the request. Returning null allows the eject.
     */
    interface DADiskEjectApprovalCallback extends Callback {
        // DADissenterRef ( DADiskRef disk, void * context )
        DADissenter approveEject( DADisk disk, Pointer context );
    }

    // The callback is invoked when the eject attempt is complete.
    interface DADiskEjectCallback extends Callback {
        // void ( DADiskRef disk, DADissenterRef dissenter, void * context )
        void onEjectComplete( DADisk disk, DADissenter dissenter, Pointer context );
    }

    // The callback is invoked to approve the mounting of a disk.
    interface DADiskMountApprovalCallback extends Callback {
        DADissenter approveMount( DADisk disk, Pointer context );
    }

    /**
     * Returning null allows the unmount, and returning a dissenter refuses it.
     */
    interface DADiskUnmountApprovalCallback extends Callback {
        // DADissenterRef ( DADiskRef disk, void * context )
        DADissenter approveUnmount( DADisk disk, Pointer context );
    }

    // This callback is invoked when a disk is peeked.
    interface DADiskPeekCallback extends Callback {
        // void ( DADiskRef disk, void * context );
        void onDiskPeeked( DADisk disk, Pointer context );
    }
}
