/*
 * Stand-in for com.apple.eawt.FullScreenUtilities (macOS-only, see FullScreenListener): keeps the
 * listeners of each window. Windows here have no macOS full screen, so no event is ever sent.
 */
package com.apple.eawt;

import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FullScreenUtilities {

    private static final Map<Window, List<FullScreenListener>> LISTENERS = new WeakHashMap<>();

    private FullScreenUtilities() {
    }

    public static synchronized void addFullScreenListenerTo(Window window, FullScreenListener listener) {
        LISTENERS.computeIfAbsent(window, w -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static synchronized void removeFullScreenListenerFrom(Window window, FullScreenListener listener) {
        List<FullScreenListener> listeners = LISTENERS.get(window);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}
