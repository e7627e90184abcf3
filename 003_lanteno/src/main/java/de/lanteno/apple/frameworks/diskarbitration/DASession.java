/*
 * Wraps a Disk Arbitration session. create() obtains one, and the register methods attach
 * callbacks for disks appearing, disappearing, being peeked or changing description. The schedule
 * methods attach the session to a Core Foundation run loop, and the native library delivers the
 * registered callbacks on that run loop. Each no-argument scheduling form delegates to its
 * two-argument form, so a subclass that overrides the two-argument forms redirects all of them.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;

public class DASession extends CFType {

    /**
     * Returned as a long to match the native CFTypeID.
     */
    public static long getDASessionTypeID() {
        return DiskArbitration.INSTANCE.DASessionGetTypeID();
    }

    public DASession() {
    }

    public DASession( Pointer pointer ) {
        super( pointer );
    }

    // DASessionRef DASessionCreate( CFAllocatorRef allocator )
    public static DASession create() {
        // Uses the default allocator; JNA maps the native result straight into a DASession.
        return DiskArbitration.INSTANCE.DASessionCreate( CFAllocator.DEFAULT );
    }

    // void DARegisterDiskAppearedCallback( DASessionRef session, CFDictionaryRef match, DADiskAppearedCallback callback, void * context )
    public void registerDiskAppearedCallback( CFDictionary match, DiskArbitration.DADiskAppearedCallback callback, Pointer context ) {
        // The callback goes straight to native code without being retained here. The caller must
        // keep it referenced while it is registered, or JNA may let it be garbage collected.
        DiskArbitration.INSTANCE.DARegisterDiskAppearedCallback( this, match, callback, context );
    }

    public void registerDiskPeekedCallback( CFDictionary match, DiskArbitration.DADiskPeekCallback callback, Pointer context ) {
        // The order argument is fixed at 0 and wrapped in NativeLong so that it matches the width
        // of the native CFIndex parameter.
        DiskArbitration.INSTANCE.DARegisterDiskPeekCallback( this, match, new NativeLong( 0 ), callback, context );
    }

    // void DARegisterDiskDescriptionChangedCallback( DASessionRef session, CFDictionaryRef match, CFArrayRef watch, DADiskDescriptionChangedCallback callback, void * context )
    public void registerDiskDescriptionChangedCallback( CFDictionary match, CFArray watch, DiskArbitration.DADiskDescriptionChangedCallback callback, Pointer context ) {
        // Both match and watch are passed through unchanged. The callback later receives the
        // changed keys as a CFArray.
        DiskArbitration.INSTANCE.DARegisterDiskDescriptionChangedCallback( this, match, watch, callback, context );
    }

    // void DASessionScheduleWithRunLoop( DASessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    public void scheduleWithRunLoop() {
        // Targets the calling thread's run loop in the default mode; scheduleWithMainRunLoop
        // differs only in using the main run loop.
        scheduleWithRunLoop( CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    public void scheduleWithMainRunLoop() {
        scheduleWithRunLoop( CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    /**
     * Overridden by DAApprovalSession, so on that subclass every scheduling overload reaches the
     * approval-session native function instead.
     */
    public void scheduleWithRunLoop( CFRunLoop runLoop, CFString runLoopMode ) {
        DiskArbitration.INSTANCE.DASessionScheduleWithRunLoop( this, runLoop, runLoopMode );
    }

    // void DARegisterDiskDisappearedCallback( DASessionRef session, CFDictionaryRef match, DADiskDisappearedCallback callback, void * context )
    public void registerDiskDisappearedCallback( CFDictionary match, DiskArbitration.DADiskDisappearedCallback callback, Pointer context ) {
        DiskArbitration.INSTANCE.DARegisterDiskDisappearedCallback( this, match, callback, context );
    }

    /**
     * Uses the same run loop and mode as the no-argument scheduleWithRunLoop. Calling it from a
     * different thread than the one that scheduled targets a different run loop.
     */
    public void unscheduleFromRunLoop() {
        unscheduleFromRunLoop( CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    public void unscheduleFromMainRunLoop() {
        unscheduleFromRunLoop( CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.getValue() );
    }

    // void DASessionUnscheduleFromRunLoop( DASessionRef session, CFRunLoopRef runLoop, CFStringRef runLoopMode )
    public void unscheduleFromRunLoop( CFRunLoop runLoop, CFString runLoopMode ) {
        DiskArbitration.INSTANCE.DASessionUnscheduleFromRunLoop( this, runLoop, runLoopMode );
    }
}
