/*
 * Stand-in for com.apple.eawt.AppEventListener (macOS's Java 8 application API, which no package
 * registry serves): the application event listeners that Application hands on to java.awt.Desktop.
 */
package com.apple.eawt;

import java.awt.desktop.SystemEventListener;

public interface AppEventListener extends SystemEventListener {
}
