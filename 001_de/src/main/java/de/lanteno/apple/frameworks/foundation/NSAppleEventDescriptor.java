package de.lanteno.apple.frameworks.foundation;

import com.sun.jna.Pointer;

/**
 * An NSAppleEventDescriptor, passed on to the workspace when files are opened with an application.
 */
public class NSAppleEventDescriptor extends NSObject {

    public NSAppleEventDescriptor() {
        super();
    }

    public NSAppleEventDescriptor(Pointer p) {
        super(p);
    }
}
