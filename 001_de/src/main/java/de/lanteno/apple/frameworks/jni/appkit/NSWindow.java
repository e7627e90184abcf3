/*
 * Wraps an AppKit window obtained from a Java AWT window by reading the native pointer out of the
 * AWT peer through reflection, and gives its content view through a native call.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

import java.awt.Component;
import java.awt.Window;
import java.awt.peer.FramePeer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

@NativeHeader("AppKit/AppKit.h")
public class NSWindow extends NSObject {

    private NSWindow(long id, boolean retain) {
        super(id, retain);
    }

    public static NSWindow nsWindowfromWindow(@Nullable Window keyWindow) {
        if (keyWindow == null) {
            return null;
        }
        // Reads the native window pointer from the AWT peer's platform window via reflection
        try {
            Field peer = Component.class.getDeclaredField("peer");
            peer.setAccessible(true);
            Object o = peer.get(keyWindow);
            // Only frame peers are handled. Any other peer gives null, and so does a missing peer
            // before the window is displayable.
            if (!(o instanceof FramePeer)) {
                return null;

            }
            Method getPlatformWindow = o.getClass().getDeclaredMethod("getPlatformWindow");
            Object platformWindow = getPlatformWindow.invoke(o);
            // The pointer field is looked up on the superclass of the platform window's class, so
            // this depends on that class layout. Any reflection failure lands in the catch below
            // and gives null.
            Field ptr = platformWindow.getClass().getSuperclass().getDeclaredField("ptr");
            ptr.setAccessible(true);
            // Wrapped with retain set to true, unlike the ids returned by the native factories in
            // this package.
            return new NSWindow((Long) ptr.get(platformWindow), true);
        } catch (Exception e) {
            return null;
        }
    }

    public native NSView
    contentView();

}
