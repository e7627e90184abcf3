/*
 * Wraps a Disk Arbitration approval session. create() obtains one from the native library, and the
 * schedule and unschedule methods attach it to a Core Foundation run loop or detach it. The
 * register methods attach mount, unmount and eject approval callbacks. Every scheduling overload
 * ends in its two-argument form, which calls the approval-session native functions rather than the
 * ones DASession would use.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

public class DAApprovalSession extends DASession
{
    // CFTypeID DAApprovalSessionGetTypeID( void );
    public static long getDAApprovalSessionTypeID()
    {
        return DiskArbitration.INSTANCE.DAApprovalSessionGetTypeID();
    }

    // DAApprovalSessionRef DAApprovalSessionCreate( CFAllocatorRef allocator )
    public static DAApprovalSession create()
    {
        // Uses the default allocator; the native result is mapped straight into a
        // DAApprovalSession by JNA.
        return DiskArbitration.INSTANCE.DAApprovalSessionCreate( CFAllocator.DEFAULT );
    }

    // void DAApprovalSessionScheduleWithRunLoop( DAApprovalSessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    @Override
    public void scheduleWithRunLoop()
    {
        // The no-argument form targets the calling thread's run loop in the default mode, while
        // scheduleWithMainRunLoop targets the main run loop in the same mode.
        scheduleWithRunLoop( CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    @Override
    public void scheduleWithMainRunLoop()
    {
        scheduleWithRunLoop( CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    @Override
    public void scheduleWithRunLoop( CFRunLoop runLoop, CFString runLoopMode )
    {
        DiskArbitration.INSTANCE.DAApprovalSessionScheduleWithRunLoop( this, runLoop, runLoopMode );
    }

    @Override
    public void unscheduleFromRunLoop()
    {
        // Uses the same run loop and mode as the no-argument scheduleWithRunLoop, so calling it
        // from another thread than the one that scheduled targets a different run loop.
        unscheduleFromRunLoop( CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    @Override
    public void unscheduleFromMainRunLoop()
    {
        unscheduleFromRunLoop( CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    // void DAApprovalSessionUnscheduleFromRunLoop( DAApprovalSessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    @Override
    public void unscheduleFromRunLoop( CFRunLoop runLoop, CFString runLoopMode )
    {
        DiskArbitration.INSTANCE.DAApprovalSessionUnscheduleFromRunLoop( this, runLoop, runLoopMode );
    }

    /**
     * The callback goes straight to native code and is not retained here. The caller must keep it
     * referenced while it is registered, because a JNA callback object that has been garbage
     * collected can no longer be invoked.
     */
    public void registerDiskMountApprovalCallback( CFDictionary match, DiskArbitration.DADiskMountApprovalCallback callback, Pointer context )
    {
        DiskArbitration.INSTANCE.DARegisterDiskMountApprovalCallback( this, match, callback, context );
    }

    public void registerDiskUnmountApprovalCallback( CFDictionary match, DiskArbitration.DADiskUnmountApprovalCallback callback, Pointer context )
    {
        DiskArbitration.INSTANCE.DARegisterDiskUnmountApprovalCallback( this, match, callback, context );
    }

    public void registerDiskEjectApprovalCallback( CFDictionary match, DiskArbitration.DADiskEjectApprovalCallback callback, Pointer context )
    {
        DiskArbitration.INSTANCE.DARegisterDiskEjectApprovalCallback( this, match, callback, context );
    }


}
