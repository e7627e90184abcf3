/*
 * Core Foundation's signed index and count type, sized as a native C long.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;

public class CFIndex extends NativeLong {
    public CFIndex() {
        super();
    }

    public CFIndex(long value) {
        super(value);
    }

    public static CFIndex valueOf(long value) {
        return new CFIndex(value);
    }
}
