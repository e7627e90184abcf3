/*
 * Stand-in for com.apple.eawt.AppReOpenedListener (macOS's Java 8 application API, which no package
 * registry serves): told when the user reopens the running application.
 */
package com.apple.eawt;

import java.awt.desktop.AppReopenedListener;

public interface AppReOpenedListener extends AppEventListener, AppReopenedListener {
}
