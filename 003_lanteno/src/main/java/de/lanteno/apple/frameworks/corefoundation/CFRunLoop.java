/*
 * Wraps Core Foundation run loops: fetching the current or main loop, running the current thread's
 * loop either indefinitely or in one mode for a time limit, and asking whether a loop is waiting.
 * The two mode constants are symbols looked up in CoreFoundation by name.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;
import de.lanteno.apple.frameworks.util.GlobalVariable;

public class CFRunLoop extends CFType {
    public static final GlobalVariable<CFString> DEFAULT_RUN_MODE = GlobalVariable
            .of("CoreFoundation", "kCFRunLoopDefaultMode", CFString.class);

    public static final GlobalVariable<CFString> COMMON_RUN_MODES = GlobalVariable
            .of("CoreFoundation", "kCFRunLoopCommonModes", CFString.class);

    public CFRunLoop() {
    }

    public CFRunLoop(Pointer ptr) {
        super(ptr);
    }

    public static CFRunLoop getCurrent() {
        return CoreFoundation.INSTANCE.CFRunLoopGetCurrent();
    }

    public static void run() {
        // Blocks the calling thread until its run loop stops.
        CoreFoundation.INSTANCE.CFRunLoopRun();
    }

    public static int run(CFString mode, double seconds) {
        return CoreFoundation.INSTANCE.CFRunLoopRunInMode(mode, seconds, (byte) 0);
    }

    public static long getCFRunLoopTypeID() {
        return CoreFoundation.INSTANCE.CFRunLoopGetTypeID().longValue();
    }

    public static CFRunLoop getMain() {
        return CoreFoundation.INSTANCE.CFRunLoopGetMain();
    }

	public boolean isWaiting() {
		return 0 != CoreFoundation.INSTANCE.CFRunLoopIsWaiting(this);
	}
}
