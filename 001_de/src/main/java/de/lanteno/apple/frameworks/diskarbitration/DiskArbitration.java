/*
 * Declares the JNA binding for the Disk Arbitration framework: description-dictionary keys, option
 * flags, and native functions for sessions, approval sessions, disks and dissenters. Key constants
 * are looked up by symbol name in the library. INSTANCE maps each method to the C function of the
 * same name. Callers create a session, schedule it on a run loop and register callbacks on it.
 * Disks are created against a session and unmounted or ejected asynchronously, with a completion
 * callback.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Callback;

import de.lanteno.apple.frameworks.support.NativeConstant;
import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

public interface DiskArbitration extends Library {

    String LIB_NAME = "DiskArbitration";

    /**
     * Each key is the framework's exported CFString constant, resolved by symbol name; the
     * trailing comment names the CF type stored under it in a disk description, which DADisk's
     * getters cast to.
     */
    NativeConstant<CFString> DADiskDescriptionVolumeKindKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumeKindKey", CFString.class); // CFStringRef
    NativeConstant<CFString> DADiskDescriptionVolumeMountableKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumeMountableKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionVolumeNameKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumeNameKey", CFString.class); // CFStringRef
    NativeConstant<CFString> DADiskDescriptionVolumeNetworkKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumeNetworkKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionVolumePathKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumePathKey", CFString.class); // CFURLRef
    NativeConstant<CFString> DADiskDescriptionVolumeUUIDKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionVolumeUUIDKey", CFString.class); // CFUUIDRef
    NativeConstant<CFString> DADiskDescriptionMediaEjectableKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaEjectableKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionMediaKindKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaKindKey", CFString.class); // CFStringRef
    NativeConstant<CFString> DADiskDescriptionMediaLeafKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaLeafKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionMediaNameKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaNameKey", CFString.class); // CFStringRef
    NativeConstant<CFString> DADiskDescriptionMediaRemovableKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaRemovableKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionMediaUUIDKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaUUIDKey", CFString.class); // CFUUIDref
    NativeConstant<CFString> DADiskDescriptionMediaWholeKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaWholeKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionMediaWritableKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaWritableKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionMediaPathKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionMediaPathKey", CFString.class); // CFStringRef
    NativeConstant<CFString> DADiskDescriptionDeviceGUIDKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionDeviceGUIDKey", CFString.class); // CFDataRef
    NativeConstant<CFString> DADiskDescriptionDeviceInternalKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionDeviceInternalKey", CFString.class); // CFBooleanRef
    NativeConstant<CFString> DADiskDescriptionDeviceProtocolKey = NativeConstant.lookup(LIB_NAME, "kDADiskDescriptionDeviceProtocolKey", CFString.class); // CFStringRef

    /**
     * Option values are bit flags combined with bitwise OR; Default is 0 with no bits set, and
     * Force | Whole gives 0x00080001.
     */
    int kDADiskUnmountOptionDefault = 0x00000000;         /* Default                                                           */
    int kDADiskUnmountOptionForce = 0x00080000;
    int kDADiskUnmountOptionWhole = 0x00000001;         /* Unmount Whole Disk                                                */
    int kDADiskEjectOptionDefault = 0x00000000;         /* Default                                                           */

    /**
     * Loads the framework when the interface is initialised; if the library cannot be found,
     * Native.loadLibrary throws an UnsatisfiedLinkError during that initialisation.
     */
    DiskArbitration INSTANCE = (DiskArbitration) Native.loadLibrary(DiskArbitration.LIB_NAME, DiskArbitration.class);

    // DASession
    DASession DASessionCreate (CFAllocator allocator);
    /**
     * Callbacks registered on a session are delivered only while it is scheduled on a run loop in
     * the given mode; unscheduling stops delivery.
     */
    void DASessionScheduleWithRunLoop(DASession session, CFRunLoop runLoop, CFString runLoopMode);
    void DASessionUnscheduleFromRunLoop(DASession session, CFRunLoop runLoop, CFString runLoopMode);
    /**
     * The match dictionary filters which disks fire the callback and the context pointer is handed
     * back unchanged; JNA keeps a callback alive only while Java references it, so it must stay
     * reachable while registered.
     */
    void DARegisterDiskAppearedCallback(DASession session, CFDictionary match, DiskArbitration$DADiskAppearedCallback cb, Pointer context);
    void DARegisterDiskDisappearedCallback(DASession session, CFDictionary match, DADiskDisappearedCallback cb, Pointer context);
    void DARegisterDiskEjectApprovalCallback(DAApprovalSession session, CFDictionary match, DiskArbitration$DADiskEjectApprovalCallback cb, Pointer context);
    /**
     * The watch array lists the description keys whose changes fire the callback.
     */
    void DARegisterDiskDescriptionChangedCallback(DASession session, CFDictionary match, CFArray watch, DiskArbitration$DADiskDescriptionChangedCallback cb, Pointer context);

    // DASessionGetTypeID
    long DASessionGetTypeID();

    // DAApprovalSession

    DAApprovalSession DAApprovalSessionCreate(CFAllocator allocator);
    long DAApprovalSessionGetTypeID();

    /**
     * Approval sessions are scheduled on their own run loop, independent of plain sessions; their
     * mount and unmount approval callbacks run there.
     */
    void DAApprovalSessionScheduleWithRunLoop(DAApprovalSession session, CFRunLoop runLoop, CFString hunLoopMode);
    void DAApprovalSessionUnscheduleFromRunLoop(DAApprovalSession session, CFRunLoop runLoop, CFString runLoopMode);

    /**
     * In Disk Arbitration an approval callback refuses by answering with a dissenter and approves
     * with none; DADissenterCreate below builds one.
     */
    void DARegisterDiskMountApprovalCallback(DAApprovalSession session, CFDictionary match, DiskArbitration$DADiskMountApprovalCallback cb, Pointer context);
    void DARegisterDiskUnmountApprovalCallback(DAApprovalSession session, CFDictionary match, DiskArbitration$DADiskUnmountApprovalCallback cb, Pointer context);

    // DADiskCallbacks

    void DARegisterDiskPeekCallback(DASession session, CFDictionary match, NativeLong order, @SuppressWarnings("deprecation") DiskArbitration$DADiskPeekCallback cb, Pointer context);

    // DADisk

    void DADiskUnmount(DADisk disk, int options, DiskArbitration$DADiskUnmountCallback cb, Pointer context);
    void DADiskEject(DADisk disk, int options, DiskArbitration$DADiskEjectCallback cb, Pointer context);

    /**
     * JNA copies the returned C string into a Java String, and under the Get naming the caller
     * owns nothing.
     */
    String DADiskGetBSDName(DADisk disk);
    /**
     * The Copy and Create functions here give the caller a reference it owns and must release; Get
     * functions do not.
     */
    CFDictionary DADiskCopyDescription(DADisk disk);
    DADisk DADiskCopyWholeDisk(DADisk disk);
    int DADiskCopyIOMedia(DADisk disk);

    /**
     * bsdName is passed as a C string such as "disk2s1", and the disk is tied to the given
     * session.
     */
    DADisk DADiskCreateFromBSDName(CFAllocator allocator, DASession session, String bsdName);

    // DADissenter
    int DADissenterGetStatus(DADissenter dissenter);
    CFString DADissenterGetStatusString(DADissenter dissenter);

    DADissenter DADissenterCreate(CFAllocator allocator, int status, CFString string);

    /**
     * Declared inline, unlike the other callback types, and invoked by JNA with the disappeared
     * disk and the registration's context pointer.
     */
    public interface DADiskDisappearedCallback extends Callback {
        void invoke(DADisk disk, Pointer context);
    }
}
