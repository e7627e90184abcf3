/*
 * Binds the Win32 windowing, message-loop and device-notification calls used to receive device
 * events through a window. The GUID and flag constants are fetched from native code when the class
 * initializes, and the GUIDs arrive as pointers to the native GUIDs. The calls work in pairs:
 * CreateWindowEx with DestroyWindow, RegisterDeviceNotification with UnregisterDeviceNotification,
 * GetDC with ReleaseDC, while GetMessage, TranslateMessage and DispatchMessage form the message
 * loop. The nested handle types wrap native addresses, and each enum maps native integer values
 * back to its constants.
 */
package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.TypedPointer;

@PlatformTargets(value = {
        @PlatformTarget(name = "Windows.h"),
        @PlatformTarget(name = "dbt.h"),
        @PlatformTarget(name = "Strsafe.h")
        })
public class Winuser extends Library {

    // The '&' in the native name makes the getter return the address of the GUID, typed as
    // Pointer<Guiddef.GUID>; these GUIDs identify custom device events delivered with
    // WM_DEVICECHANGE.
    @NativeFunction(name = "&GUID_IO_MEDIA_ARRIVAL")
    private static native Pointer<Guiddef.GUID> GUID_IO_MEDIA_ARRIVAL();

    public static final Pointer<Guiddef.GUID> MEDIA_ARRIVAL_GUID = GUID_IO_MEDIA_ARRIVAL();

    @NativeFunction(name = "&GUID_IO_MEDIA_EJECT_REQUEST")
    private static native Pointer<Guiddef.GUID> GUID_IO_MEDIA_EJECT_REQUEST();

    public static final Pointer<Guiddef.GUID> MEDIA_EJECT_REQUEST_GUID = GUID_IO_MEDIA_EJECT_REQUEST();

    @NativeFunction(name = "&GUID_IO_MEDIA_REMOVAL")
    private static native Pointer<Guiddef.GUID> GUID_IO_MEDIA_REMOVAL();

    public static final Pointer<Guiddef.GUID> MEDIA_REMOVAL_GUID = GUID_IO_MEDIA_REMOVAL();

    @NativeFunction(name = "&GUID_IO_VOLUME_MOUNT")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_MOUNT();

    public static final Pointer<Guiddef.GUID> VOLUME_MOUNT_GUID = GUID_IO_VOLUME_MOUNT();

    @NativeFunction(name = "&GUID_IO_VOLUME_DISMOUNT")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_DISMOUNT();

    public static final Pointer<Guiddef.GUID> VOLUME_DISMOUNT_GUID = GUID_IO_VOLUME_DISMOUNT();

    @NativeFunction(name = "&GUID_IO_VOLUME_DISMOUNT_FAILED")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_DISMOUNT_FAILED();

    public static final Pointer<Guiddef.GUID> VOLUME_DISMOUNT_FAILED_GUID = GUID_IO_VOLUME_DISMOUNT_FAILED();

    @NativeFunction(name = "&GUID_IO_VOLUME_LOCK")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_LOCK();

    public static final Pointer<Guiddef.GUID> VOLUME_LOCK_GUID = GUID_IO_VOLUME_LOCK();

    @NativeFunction(name = "&GUID_IO_VOLUME_LOCK_FAILED")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_LOCK_FAILED();

    public static final Pointer<Guiddef.GUID> VOLUME_LOCK_FAILED_GUID = GUID_IO_VOLUME_LOCK_FAILED();

    @NativeFunction(name = "&GUID_IO_VOLUME_UNLOCK")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_UNLOCK();

    public static final Pointer<Guiddef.GUID> VOLUME_UNLOCK_GUID = GUID_IO_VOLUME_UNLOCK();

    @NativeFunction(name = "&GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE")
    private static native Pointer<Guiddef.GUID> GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE();

    public static final Pointer<Guiddef.GUID> VOLUME_PHYSICAL_CONFIGURATION_CHANGE_GUID = GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE();


    @NativeFunction
    private static native Pointer<?> HWND_MESSAGE();

    // Passed as hWndParent to CreateWindowEx, it creates a window that only receives messages and
    // is never shown.
    public static final Pointer<?> MESSAGE_ONLY_HWND = HWND_MESSAGE();

    @NativeFunction
    private static native int DEVICE_NOTIFY_WINDOW_HANDLE();

    // One of the window-handle or service-handle flags tells RegisterDeviceNotification what kind
    // of recipient it is given; NOTIFY_ALL_INTERFACE_CLASSES_FLAG may be OR-ed in.
    public static final int NOTIFY_WINDOW_HANDLE_FLAG = DEVICE_NOTIFY_WINDOW_HANDLE();

    @NativeFunction
    private static native int DEVICE_NOTIFY_ALL_INTERFACE_CLASSES();

    public static final int NOTIFY_ALL_INTERFACE_CLASSES_FLAG = DEVICE_NOTIFY_ALL_INTERFACE_CLASSES();

    @NativeFunction
    private static native int DEVICE_NOTIFY_SERVICE_HANDLE();

    public static final int NOTIFY_SERVICE_HANDLE_FLAG = DEVICE_NOTIFY_SERVICE_HANDLE();

    // Returns the class atom as a short; zero means the class was not registered.
    public static native short RegisterClassEx(Pointer<WNDCLASSEX> wndClass);

    // Gives default handling for any message that the window's own procedure does not process.
    @NativeAlias(name = "LRESULT")
    public static native long DefWindowProc(
            @NativeAlias(name = "HWND") Pointer<?> hWnd,
            @NativeAlias(name = "UINT") short Msg,
            @NativeAlias(name = "WPARAM") Pointer<?> wParam,
            @NativeAlias(name = "LPARAM") Pointer<?> lParam);

    public static native Pointer<?> CreateWindowEx(
            @NativeAlias(name = "DWORD") int dwExStyle,
            @NativeAlias(name = "LPCTSTR") String lpClassName,
            @NativeAlias(name = "LPCTSTR") String lpWindowName,
            @NativeAlias(name = "DWORD") int dwStyle,
            int x,
            int y,
            int nWidth,
            int nHeight,
            @NativeAlias(name = "HWND") Pointer<?> hWndParent,
            @NativeAlias(name = "HMENU") Pointer<?> hMenu,
            @NativeAlias(name = "HINSTANCE") Pointer<?> hInstance,
            @NativeAlias(name = "LPVOID") Pointer<?> lpParam);

    public static native int PostMessage(
            @NativeAlias(name = "HWND") Pointer<?> hWnd,
            @NativeAlias(name = "UINT") short Msg,
            @NativeAlias(name = "WPARAM") Pointer<?> wParam,
            @NativeAlias(name = "LPARAM") Pointer<?> lParam);

    // Queues WM_QUIT, which makes GetMessage return 0 and so ends the message loop.
    public static native void PostQuitMessage(int nExitCode);

    public static native int DestroyWindow(
            @NativeAlias(name = "HWND") Pointer<?> hWnd);

    public static native void SetWindowLongPtr(
            @NativeAlias(name = "HWND") Pointer<?> hWnd,
            int nIndex,
            @NativeAlias(name = "LONG_PTR") long dwNewLong);

    // Blocks until a message arrives; it returns a positive value for normal messages, 0 after
    // WM_QUIT and -1 on error, so a loop has to stop on both 0 and -1.
    public static native int GetMessage(
            @NativeAlias(name = "LPMSG") Pointer<MSG> lpMsg,
            @NativeAlias(name = "HWND") Pointer<?> hWnd,
            @NativeAlias(name = "UINT") short wMsgFilterMin,
            @NativeAlias(name = "UINT") short wMsgFilterMax);

    public static native Pointer<?> TranslateMessage(Pointer<MSG> lpMsg);

    public static native Pointer<?> DispatchMessage(Pointer<MSG> lpMsg);

    // The recipient must be a window or a service handle matching the flag in flags; the returned
    // HDEVNOTIFY has to be passed to UnregisterDeviceNotification later.
    public static native HDEVNOTIFY RegisterDeviceNotification(
            @NativeAlias(name = "HANDLE") Pointer<?> recipient,
            @NativeAlias(name = "LPVOID") Pointer<?> NotificationFilter,
            @NativeAlias(name = "DWORD") int flags);

    public static native int UnregisterDeviceNotification(
            @NativeAlias(name = "HDEVNOTIFY") HDEVNOTIFY handle);

    // Each device context from GetDC goes back through ReleaseDC with the same window;
    // GetDeviceCaps with LOGPIXELSX or LOGPIXELSY reads its logical pixels per inch.
    public static native Pointer<?> GetDC(
            @NativeAlias(name = "HWND") Pointer<?> hWnd);

    public static native Pointer<?> ReleaseDC(
            @NativeAlias(name = "HWND") Pointer<?> hWnd,
            @NativeAlias(name = "HDC") Pointer<?> hDC);

    public static native int GetDeviceCaps(
            @NativeAlias(name = "HWND") Pointer<?> hdc,
            DeviceCap index);

    /**
     * Handle to a window.
     */
    @PlatformTarget(name = "Windows.h")
    public static class HWND extends TypedPointer<HWND> {

        private HWND(long peer) {
            super(peer, HWND.class);
        }

        /**
         * Rejects a zero peer with Guava's checkArgument, which throws IllegalArgumentException,
         * so an HWND never wraps a null window.
         */
        public static HWND ofPeer(long peer) {
            Preconditions.checkArgument(peer != 0);
            return new HWND(peer);
        }
    }

    /**
     * Generic object handle.
     */
    @PlatformTarget(name = "Windows.h")
    public static class HANDLE extends TypedPointer<HANDLE> {

        private HANDLE(long peer) {
            super(peer, HANDLE.class);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends only on the native address, so two separate wrappers for one handle
            // are equal.
            return obj instanceof HANDLE && this.peer == ((HANDLE) obj).peer;
        }
    }

    @PlatformTarget(name = "Windows.h")
    public static class HDEVNOTIFY extends TypedPointer<HDEVNOTIFY> {

        private HDEVNOTIFY(long peer) {
            super(peer, HDEVNOTIFY.class);
        }

        @Override
        public boolean equals(Object obj) {
            // Same address-based equality as HANDLE, so a handle from RegisterDeviceNotification
            // can be matched against one stored earlier.
            return obj instanceof HDEVNOTIFY && this.peer == ((HDEVNOTIFY) obj).peer;
        }
    }

    @PlatformTarget(name = "Windows.h")
    public static enum WindowMessage implements IntEnum<WindowMessage> {
        WM_CREATE,
        WM_CLOSE,
        WM_DESTROY,
        WM_DEVICECHANGE,
        WM_DWMNCRENDERINGCHANGED,
        WM_QUERYENDSESSION,
        WM_ENDSESSION;

        @Override
        public native int value();

        /**
         * Calls value() for each constant in declaration order; a received message that is not
         * listed, such as WM_PAINT, yields null.
         */
        public static WindowMessage fromValue(int val) {
            for (WindowMessage id : WindowMessage.values()) {
                if (id.value() == val) {
                    return id;
                }
            }
            return null;
        }
    }

    @PlatformTarget(name = "Windows.h")
    public static enum ExtWindowStyle implements IntEnum<ExtWindowStyle> {
        WS_EX_ACCEPTFILES,
        WS_EX_APPWINDOW,
        WS_EX_CLIENTEDGE,
        WS_EX_COMPOSITED,
        WS_EX_CONTEXTHELP,
        WS_EX_CONTROLPARENT,
        WS_EX_DLGMODALFRAME,
        WS_EX_LAYERED,
        WS_EX_LAYOUTRTL,
        WS_EX_LEFT,
        WS_EX_LEFTSCROLLBAR,
        WS_EX_LTRREADING,
        WS_EX_MDICHILD,
        WS_EX_NOACTIVATE,
        WS_EX_NOINHERITLAYOUT,
        WS_EX_NOPARENTNOTIFY,
        WS_EX_OVERLAPPEDWINDOW,
        WS_EX_PALETTEWINDOW,
        WS_EX_RIGHT,
        WS_EX_RIGHTSCROLLBAR,
        WS_EX_RTLREADING,
        WS_EX_STATICEDGE,
        WS_EX_TOOLWINDOW,
        WS_EX_TOPMOST,
        WS_EX_TRANSPARENT,
        WS_EX_WINDOWEDGE;

        @Override
        public native int value();

        public static ExtWindowStyle fromValue(int val) {
            for (ExtWindowStyle id : ExtWindowStyle.values()) {
                if (id.value() == val) {
                    return id;
                }
            }
            return null;
        }
    }

    @PlatformTarget(name = "Windows.h")
    public static enum DeviceCap implements IntEnum<DeviceCap> {
        LOGPIXELSX,
        LOGPIXELSY;

        @Override
        public native int value();

        /**
         * Same linear scan as the other enums; any index other than these two yields null.
         */
        public static DeviceCap fromValue(int val) {
            for (DeviceCap id : DeviceCap.values()) {
                if (id.value() == val) {
                    return id;
                }
            }
            return null;
        }
    }
}
