package de.lanteno.jni.win32;

import de.lanteno.jni.Pointer;

/**
 * Handles the window messages a DeviceNotificationWindow was asked to pass on. The result is the
 * window procedure's LRESULT and ends the message's processing.
 */
@FunctionalInterface
public interface WindowMessageHandler {

    long handleMessage(Pointer<?> hwnd, Winuser.WindowMessage msg, Pointer<?> wParam, Pointer<?> lParam);
}
