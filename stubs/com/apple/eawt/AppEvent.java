/*
 * Stand-in for com.apple.eawt.AppEvent (macOS's Java 8 application API, see FullScreenListener): the full-screen event
 * carries the window it happens to.
 */
package com.apple.eawt;

import java.awt.Window;
import java.util.EventObject;

public abstract class AppEvent extends EventObject {

    AppEvent(Object source) {
        super(source);
    }

    public static class FullScreenEvent extends AppEvent {
        public FullScreenEvent(Window window) {
            super(window);
        }

        public Window getWindow() {
            return (Window) getSource();
        }
    }
}
