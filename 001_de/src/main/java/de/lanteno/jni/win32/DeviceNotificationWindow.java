/*
 * Creates a hidden top-most Win32 window on its own daemon thread, runs that thread's message loop
 * and passes the listed window messages to a WindowMessageHandler. start() submits the class
 * registration and window creation, waits up to two seconds for them, then submits the message
 * loop to the same single-thread executor. Win32 delivers a window's messages only to the thread
 * that created it, so both tasks must share that one thread. registerDeviceNotification needs
 * start() to have set windowHandle first. dispose posts WM_CLOSE; the window procedure then
 * destroys the window, clears windowHandle and, on WM_DESTROY, posts the quit message that ends
 * the loop.
 */
package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import de.lanteno.jni.win32.Winuser.ExtWindowStyle;
import de.lanteno.jni.win32.Winuser.HDEVNOTIFY;
import de.lanteno.jni.win32.Winuser.WindowMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceNotificationWindow implements Disposable {

    /**
     * Also used by NamedThreadFactory to log uncaught exceptions from the window thread.
     */
    static Logger LOG = LoggerFactory.getLogger(DeviceNotificationWindow.class);

    /**
     * Only messages in this array reach the handler; all others get the built-in handling below.
     */
    private WindowMessage[] messages;
    private WindowMessageHandler handler;
    /**
     * Package-visible so NamedThreadFactory can name the thread; also the prefix of the class and
     * window names.
     */
    String windowName;
    private ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(this));
    /**
     * Written on the executor thread and read by callers; null before start() and after WM_CLOSE
     * has been handled.
     */
    private Pointer<?> windowHandle;

    public DeviceNotificationWindow(String windowName, WindowMessageHandler handler, WindowMessage... messages) {
        this.windowName = windowName;
        this.handler = handler;
        this.messages = messages;
    }

    public HDEVNOTIFY registerDeviceNotification(Dbt.DEV_BROADCAST_HANDLE broadcast) {
        Preconditions.checkNotNull(windowHandle);
        return Winuser.RegisterDeviceNotification(windowHandle, broadcast.ptr, Winuser.DEVICE_NOTIFY_WINDOW_HANDLE_FLAG);
    }

    /**
     * Always returns null; a null notification is skipped rather than passed to Win32.
     */
    public HDEVNOTIFY unregisterDeviceNotification(HDEVNOTIFY notification) {
        Preconditions.checkNotNull(windowHandle);
        if (notification != null) {
            Winuser.UnregisterDeviceNotification(notification);
        }
        return null;
    }

    public void start() {

        // Window class and window are created on the executor thread, which then runs the message loop
        Future<?> window = executor.submit(() -> {
            
            // Runs on the executor thread for every message dispatched to this window.
            WNDCLASSEX.WindowProc windowProc = (hwnd, msg0, wParam, lParam) -> {

                WindowMessage msg = WindowMessage.fromValue(msg0);

                if (LOG.isTraceEnabled()) {
                    
                    // Masks to the low 16 bits before printing in hex.
                    LOG.trace("Message: 0x{} [{}]", Integer.toHexString(msg0 & 0xffff), msg != null ? msg : "<unknown>");
                }

                // Values outside the WindowMessage enum map to null and go straight to default
                // processing.
                if (msg == null) {
                    return Winuser.DefWindowProc(hwnd, msg0, wParam, lParam);
                }

                // The handler's return value becomes the window procedure's result. If it throws,
                // the error is logged and the message falls through to the switch and
                // DefWindowProc.
                for (WindowMessage m : messages) {
                    if (msg == m) {
                        try {
                            return handler.handleMessage(hwnd, m, wParam, lParam);
                        } catch (Exception e) {
                            LOG.error(handler + " failed handling " + m, e);
                        }
                    }
                }

                // WM_CLOSE destroys the window; destruction delivers WM_DESTROY, which posts
                // WM_QUIT so GetMessage returns 0.
                switch (msg) {
                    case WM_CLOSE:
                        Winuser.DestroyWindow(hwnd);
                        windowHandle = null;
                        break;
                    case WM_DESTROY:
                        Winuser.PostQuitMessage(0);
                        break;
                }

                return Winuser.DefWindowProc(hwnd, msg0, wParam, lParam);
            };

            // The native struct is only needed for RegisterClassEx and is freed in the finally
            // block either way.
            WNDCLASSEX wndClassEx = STDLib.allocate(WNDCLASSEX.class).get();

            BytePointer windowClassName = null;
            try {

                wndClassEx.cbSize((short) WNDCLASSEX.SIZEOF);
                wndClassEx.hInstance(Winbase.GetModuleHandle(null));

                // Yields "<windowName>_class", which must match the class name given to
                // CreateWindowEx below.
                windowClassName = BytePointer.ofUtf8(windowName + "_class");
                wndClassEx.lpszClassName(windowClassName);

                // The Java windowProc is not stored in the class; it reaches CreateWindowEx as
                // lpParam through createGlobalRef.
                wndClassEx.lpfnWndProc(WNDCLASSEX.WindowProc.getWindowProc());

                // RegisterClassEx returns an ATOM, zero on failure
                HResultException.throwLastErrorIf((Winuser.RegisterClassEx(wndClassEx.ptr) & 0xffff) == 0);

            } finally {

                STDLib.free(wndClassEx.ptr);
                if (windowClassName != null) {
                    STDLib.free(windowClassName);
                }
            }

          // Zero style, position and size, and no parent, menu or instance.
          windowHandle = Winuser.CreateWindowEx(
                ExtWindowStyle.WS_EX_TOPMOST.value(),
                windowName + "_class",
                windowName + "_window",
                0,
                0,
                0,
                0,
                0,
                null,
                null,
                null,
                WNDCLASSEX.WindowProc.createGlobalRef(windowProc));

        // A failure here reaches the caller of start() through window.get as the cause of the
        // RuntimeException.
        HResultException.throwLastErrorIf(windowHandle == null);

        });

        try {

            // A timeout, an interrupt and a failed creation are all rethrown as one
            // RuntimeException.
            window.get(2, TimeUnit.SECONDS);

        } catch (Exception e) {

            throw new RuntimeException("Failed to create window", e);
        }

        executor.submit(() -> {

            MSG msg = STDLib.allocate(MSG.class).get();
            try {

                int ret;
                // GetMessage returns a positive value per message, 0 after WM_QUIT and -1 on
                // error; filters 0,0 accept all message ids.
                while ((ret = Winuser.GetMessage(msg.ptr, windowHandle, (short) 0, (short) 0)) > 0) {

                    Winuser.TranslateMessage(msg.ptr);
                    Winuser.DispatchMessage(msg.ptr);
                }

                if (ret == -1) {

                    LOG.error("Message loop terminated with error: {}", HResultException.hresultMessage(Winbase.GetLastError()));
                }

                LOG.info("Message loop terminated");

            } catch (Exception e) {

                LOG.error("Message loop failed", e);

            } finally {

                STDLib.free(msg.ptr);
            }

        });
    }

    @Override
    public void dispose() {

        // Does nothing before start() or after WM_CLOSE; PostMessage queues and returns without
        // waiting for the window thread.
        if (windowHandle != null) {
            Winuser.PostMessage(windowHandle, (short) WindowMessage.WM_CLOSE.value(), null, null);
        }
    }
}
