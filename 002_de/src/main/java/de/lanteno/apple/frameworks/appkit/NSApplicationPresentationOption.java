/*
 * Maps each presentation-option bit to a named enum constant, and turns a native bit mask back
 * into a set of those constants.
 */
package de.lanteno.apple.frameworks.appkit;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * NSApplicationPresentationOptions
 *
 */
public enum NSApplicationPresentationOption {

    NSApplicationPresentationDefault                    (0),
    NSApplicationPresentationAutoHideDock               (1 << 0),
    NSApplicationPresentationHideDock                   (1 << 1),
    NSApplicationPresentationAutoHideMenuBar            (1 << 2),
    NSApplicationPresentationHideMenuBar                (1 << 3),
    NSApplicationPresentationDisableAppleMenu           (1 << 4),
    NSApplicationPresentationDisableProcessSwitching    (1 << 5),
    NSApplicationPresentationDisableForceQuit           (1 << 6),
    NSApplicationPresentationDisableSessionTermination  (1 << 7),
    NSApplicationPresentationDisableHideApplication     (1 << 8),
    NSApplicationPresentationDisableMenuBarTransparency (1 << 9),
    NSApplicationPresentationFullScreen                 (1 << 10),
    NSApplicationPresentationAutoHideToolbar            (1 << 11),
    NSFullScreenWindowMask          (1 << 14),
    ;

    /**
     * Single-bit value of the option, or 0 for the default option.
     */
    public final int mask;

    private NSApplicationPresentationOption(int mask) {
        this.mask = mask;
    }

    /**
     * Parses a set from a mask value.
     */
    public static Set<NSApplicationPresentationOption> fromMask(int mask) {
        Set<NSApplicationPresentationOption> set = new LinkedHashSet<>();

        // Walks the constants in declaration order, and the LinkedHashSet keeps that order in the
        // result; bits that no constant carries, such as 1 << 12, are dropped without error.
        for (NSApplicationPresentationOption opt: values()) {
            // The default option has mask 0, so this test never adds it and an input of 0 returns
            // an empty set; for example, 9 keeps AutoHideDock (1) and HideMenuBar (8).
            if (((mask & opt.mask) != 0)) {
                set.add(opt);
            }
        }

        return set;
    }
}
