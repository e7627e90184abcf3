package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * The process's NSProcessInfo: begins and ends activities, which keep macOS from putting a
 * long-running job to sleep (App Nap, idle sleep).
 */
public class NSProcessInfo extends NSObject {

    /**
     * The NSActivityOptions flags of beginActivityWithOptions:reason:.
     */
    public enum ActivityOption {
        NSActivityIdleDisplaySleepDisabled(1L << 40),
        NSActivityIdleSystemSleepDisabled(1L << 20),
        NSActivitySuddenTerminationDisabled(1L << 14),
        NSActivityAutomaticTerminationDisabled(1L << 15),
        NSActivityUserInitiated(0x00FFFFFFL | (1L << 20)),
        NSActivityUserInitiatedAllowingIdleSystemSleep(0x00FFFFFFL),
        NSActivityBackground(0x000000FFL),
        NSActivityLatencyCritical(0xFF00000000L);

        private final long value;

        ActivityOption(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * The token of a begun activity; pass it to endActivity.
     */
    public static class Activity extends NSObject {

        public Activity() {
            super();
        }

        public Activity(Pointer p) {
            super(p);
        }
    }

    public static NSProcessInfo processInfo() {
        return ObjcMessenger.msgSend(NSProcessInfo.class, INSTANCE.objc_getClass("NSProcessInfo"), selector("processInfo"));
    }

    public NSProcessInfo() {
        super();
    }

    public NSProcessInfo(Pointer p) {
        super(p);
    }

    public Activity beginActivityWithOptions_reason(ActivityOption options, NSString reason) {
        Activity activity = ObjcMessenger.msgSend(Activity.class, this, selector("beginActivityWithOptions:reason:"), options.getValue(), reason);
        // The token is returned autoreleased, so it is retained until endActivity releases it.
        if (activity != null) {
            ObjcMessenger.msgSend(Pointer.class, activity, selector("retain"));
        }
        return activity;
    }

    public void endActivity(Activity activity) {
        ObjcMessenger.msgSend(void.class, this, selector("endActivity:"), activity);
        ObjcMessenger.msgSend(void.class, activity, selector("release"));
    }
}
