/*
 * Declares Win32 user functions, constants and enums as native methods resolved against Windows.h,
 * dbt.h and Strsafe.h. Each constant is fetched once from a private native getter into a public
 * static final during class initialization. Each enum gets its numbers from a native value(), and
 * its fromValue scans the constants in declaration order, returning null when none matches. The
 * handle classes wrap a native peer; HANDLE and HDEVNOTIFY compare equal by that peer alone.
 */
package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.TypedPointer;

@Includes(value = {
    @Include(value = "Windows.h"),
    @Include(value = "dbt.h"),
    @Include(value = "Strsafe.h")
})
public class Winuser extends Library {

    // The native expressions take the address of each GUID, so these getters return pointers to
    // the library's static GUID data.
    @NativeConstant(value = "&GUID_IO_MEDIA_ARRIVAL")
    private native static Pointer<Guiddef.GUID> GUID_IO_MEDIA_ARRIVAL();
    @NativeConstant(value = "&GUID_IO_MEDIA_EJECT_REQUEST")
    private native static Pointer<Guiddef.GUID> GUID_IO_MEDIA_EJECT_REQUEST();
    @NativeConstant(value = "&GUID_IO_MEDIA_REMOVAL")
    private native static Pointer<Guiddef.GUID> GUID_IO_MEDIA_REMOVAL();

    @NativeConstant(value = "&GUID_IO_VOLUME_MOUNT")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_MOUNT();
    @NativeConstant(value = "&GUID_IO_VOLUME_DISMOUNT")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_DISMOUNT();
    @NativeConstant(value = "&GUID_IO_VOLUME_DISMOUNT_FAILED")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_DISMOUNT_FAILED();

    @NativeConstant(value = "&GUID_IO_VOLUME_LOCK")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_LOCK();
    @NativeConstant(value = "&GUID_IO_VOLUME_LOCK_FAILED")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_LOCK_FAILED();

    @NativeConstant(value = "&GUID_IO_VOLUME_UNLOCK")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_UNLOCK();

    @NativeConstant(value = "&GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE")
    private native static Pointer<Guiddef.GUID> GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE();

    // Each field calls its native getter once, in declaration order, when Winuser is initialized.
    public final static Pointer<Guiddef.GUID> MEDIA_ARRIVAL_GUID = GUID_IO_MEDIA_ARRIVAL();
    public final static Pointer<Guiddef.GUID> MEDIA_EJECT_REQUEST_GUID = GUID_IO_MEDIA_EJECT_REQUEST();
    public final static Pointer<Guiddef.GUID> MEDIA_REMOVAL_GUID = GUID_IO_MEDIA_REMOVAL();
    public final static Pointer<Guiddef.GUID> VOLUME_MOUNT_GUID = GUID_IO_VOLUME_MOUNT();
    public final static Pointer<Guiddef.GUID> VOLUME_DISMOUNT_GUID = GUID_IO_VOLUME_DISMOUNT();
    public final static Pointer<Guiddef.GUID> VOLUME_DISMOUNT_FAILED_GUID = GUID_IO_VOLUME_DISMOUNT_FAILED();

    public final static Pointer<Guiddef.GUID> VOLUME_LOCK_GUID = GUID_IO_VOLUME_LOCK();
    public final static Pointer<Guiddef.GUID> VOLUME_LOCK_FAILED_GUID = GUID_IO_VOLUME_LOCK_FAILED();

    public final static Pointer<Guiddef.GUID> VOLUME_UNLOCK_GUID = GUID_IO_VOLUME_UNLOCK();

    public final static Pointer<Guiddef.GUID> VOLUME_PHYSICAL_CONFIGURATION_CHANGE_GUID = GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE();

    // HWND_MESSAGE is the Win32 parent value that makes a window message-only.
    @NativeConstant
    private native static Pointer<?> HWND_MESSAGE();
    public static final Pointer<?> MESSAGE_ONLY_HWND = HWND_MESSAGE();

    // DeviceNotificationWindow passes this flag so RegisterDeviceNotification treats the recipient
    // as a window handle.
    @NativeConstant
    private native static int DEVICE_NOTIFY_WINDOW_HANDLE();
    public final static int DEVICE_NOTIFY_WINDOW_HANDLE_FLAG = DEVICE_NOTIFY_WINDOW_HANDLE();

    @NativeConstant
    private native static int DEVICE_NOTIFY_ALL_INTERFACE_CLASSES();
    public final static int DEVICE_NOTIFY_ALL_INTERFACE_CLASSES_FLAG = DEVICE_NOTIFY_ALL_INTERFACE_CLASSES();

    @NativeConstant
    private native static int DEVICE_NOTIFY_SERVICE_HANDLE();
    public final static int DEVICE_NOTIFY_SERVICE_HANDLE_FLAG = DEVICE_NOTIFY_SERVICE_HANDLE();

    // Returns the 16-bit class ATOM in a short; callers mask with 0xffff and treat zero as
    // failure.
    public native static short RegisterClassEx(Pointer<WNDCLASSEX> wndClassEx);

    // The message id travels as a short, which is why callers cast WindowMessage values before
    // passing them.
    @NativeType(value = "LRESULT")
    public native static long DefWindowProc(@NativeType(value = "HWND") Pointer<?> hwnd,
            @NativeType(value = "UINT") short msg,
            @NativeType(value = "WPARAM") Pointer<?> wParam,
            @NativeType(value = "LPARAM") Pointer<?> lParam);

    // Class and window names are plain Java strings here; lpParam carries the creation data handed
    // to the window.
    public native static Pointer<?> CreateWindowEx(@NativeType(value = "DWORD") int dwExStyle,
            @NativeType(value = "LPCTSTR") String lpClassName,
            @NativeType(value = "LPCTSTR") String lpWindowName,
            @NativeType(value = "DWORD") int dwStyle,
            int x,
            int y,
            int nWidth,
            int nHeight,
            @NativeType(value = "HWND") Pointer<?> hWndParent,
            @NativeType(value = "HMENU") Pointer<?> hMenu,
            @NativeType(value = "HINSTANCE") Pointer<?> hInstance,
            @NativeType(value = "LPVOID") Pointer<?> lpParam);

    // Queues the message on the window's thread and returns at once, without waiting for it to be
    // handled.
    public native static int PostMessage(@NativeType(value = "HWND") Pointer<?> hWnd,
            @NativeType(value = "UINT") short Msg,
            @NativeType(value = "WPARAM") Pointer<?> wParam,
            @NativeType(value = "LPARAM") Pointer<?> lParam);

    // Posts WM_QUIT to the calling thread's queue, so it must run on the thread whose GetMessage
    // loop should end.
    public native static void PostQuitMessage(int exitCode);

    public native static int DestroyWindow(@NativeType(value = "HWND") Pointer<?> hWnd);

    public native static void SetWindowLongPtr(@NativeType(value = "HWND") Pointer<?> hWnd, int nIndex, @NativeType(value = "LONG_PTR") long dlNewLong);

    // Returns a positive value for a normal message, 0 once WM_QUIT is retrieved and -1 on error.
    public native static int GetMessage(@NativeType(value = "LPMSG") Pointer<MSG> lpMsg, @NativeType(value = "HWND") Pointer<?> hWnd, @NativeType(value = "UINT") short wMsgFilterMin,  @NativeType(value = "UINT")  short wMsgFilterMax);
    public native static Pointer<?> TranslateMessage(Pointer<MSG> lpMsg);
    public native static Pointer<?> DispatchMessage(Pointer<MSG> lpmsg);

    // The flags say what kind of handle hRecipient is; the returned HDEVNOTIFY is what
    // UnregisterDeviceNotification takes back.
    public native static HDEVNOTIFY RegisterDeviceNotification(@NativeType(value = "HANDLE") Pointer<?> hRecipient, @NativeType(value = "LPVOID") Pointer<?> notificationFilter, @NativeType(value = "DWORD") int flags);
    public native static int UnregisterDeviceNotification(@NativeType(value = "HDEVNOTIFY") HDEVNOTIFY hDevNotify);

    public native static Pointer<?> GetDC(@NativeType(value = "HWND") Pointer<?> hwnd);
    public native static Pointer<?> ReleaseDC(@NativeType(value = "HWND") Pointer<?> hwnd, @NativeType(value = "HDC") Pointer<?> hdc);
    public native static int GetDeviceCaps(@NativeType(value = "HWND") Pointer<?> hwnd, DeviceCap nIndex);

    // Indexes for GetDeviceCaps; value() returns the Windows.h constant with the same name.
    @Include(value = "Windows.h")
    public enum DeviceCap implements IntEnum<DeviceCap> {
        LOGPIXELSX,
        LOGPIXELSY;

        public native int value();

        /**
         * Calls the native value() for each constant in turn; null when none matches.
         */
        public static DeviceCap fromValue(int val) {
            for(DeviceCap e : values()) {
                if(e.value() == val) {
                    return e;
                }
            }
            return null;
        }
    }

    // Extended window style flags. fromValue finds only an exact match, so an OR of several styles
    // gives null unless it equals one listed value, and where two constants share a value the
    // first declared wins.
    @Include(value = "Windows.h")
    public enum ExtWindowStyle implements IntEnum<ExtWindowStyle> {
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
        WS_EX_WINDOWEDGE ;
        public native int value();

        public static ExtWindowStyle fromValue(int val) {
            for(ExtWindowStyle e : values()) {
                if(e.value() == val) {
                    return e;
                }
            }
            return null;
        }
    }

    // Generic handle wrapper whose equality depends only on the native peer address.
    @Include(value = "Windows.h")
    public static class HANDLE extends TypedPointer<HANDLE> {

        private HANDLE(long peer) {
            super(peer, HANDLE.class);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HANDLE) {
                return peer == ((HANDLE) o).peer;
            }
            return false;

        }
    }

    // Returned by RegisterDeviceNotification and passed back to UnregisterDeviceNotification;
    // equal when the peers match.
    @Include(value = "Windows.h")
    public static class HDEVNOTIFY extends TypedPointer<HDEVNOTIFY> {

        private HDEVNOTIFY(long peer) {
            super(peer, HDEVNOTIFY.class);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HDEVNOTIFY) {
                return peer == ((HDEVNOTIFY) o).peer;
            }
            return false;
        }
    }

    @Include(value = "Windows.h")
    public static class HWND extends TypedPointer<HWND> {

        private HWND(long peer) {
            super(peer, HWND.class);
        }

        /**
         * Rejects a zero peer, so an HWND built this way never stands for a null window.
         */
        public static HWND ofPeer(long peer) {
            Preconditions.checkArgument(peer != 0);
            return new HWND(peer);
        }
    }

    // The subset of window messages the Java side names; DeviceNotificationWindow gets null from
    // fromValue for every other id and sends it to DefWindowProc.
    @Include(value = "Windows.h")
    public enum WindowMessage implements IntEnum<WindowMessage>{
        WM_CREATE,
        WM_CLOSE,
        WM_DESTROY,

        WM_DEVICECHANGE,

        WM_DWMNCRENDERINGCHANGED,

        WM_QUERYENDSESSION,
        WM_ENDSESSION;

        public native int value();

        public static WindowMessage fromValue(int val) {
            for(WindowMessage e : values()) {
                if(e.value() == val) {
                    return e;
                }
            }
            return null;
        }
    }

}
