/*
 * Stand-in for com.apple.eawt.QuitHandler (macOS's Java 8 application API, which no package registry
 * serves): decides a quit request through its QuitResponse.
 */
package com.apple.eawt;

import java.awt.desktop.QuitEvent;

public interface QuitHandler {

    void handleQuitRequestWith(QuitEvent event, QuitResponse response);
}
