/*
 * Stand-in for com.apple.laf.AquaLookAndFeel, the macOS system look and feel that only macOS JDKs
 * hold. A plain look and feel that says it is not supported here, so the program's checks for Aqua
 * come out false and its own look and feel is used.
 */
package com.apple.laf;

import javax.swing.plaf.basic.BasicLookAndFeel;

public class AquaLookAndFeel extends BasicLookAndFeel {

    @Override
    public String getName() {
        return "Mac OS X";
    }

    @Override
    public String getID() {
        return "Aqua";
    }

    @Override
    public String getDescription() {
        return "Aqua look and feel (macOS only; stand-in)";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return false;
    }
}
