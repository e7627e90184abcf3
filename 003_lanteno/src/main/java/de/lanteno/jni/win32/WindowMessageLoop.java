/*
 * Creates a zero-size Win32 window on a dedicated daemon thread and pumps its message queue on
 * that same thread, passing the window messages chosen at construction to a MessageHandler.
 * start() first submits a task that registers a window class and creates the window, waits up to
 * two seconds for it, then submits the loop itself, which keeps the single executor thread busy
 * until the queue ends. windowHandle is shared: it is set on the executor thread, read by the
 * device notification methods and dispose(), and cleared when WM_CLOSE is processed. dispose()
 * only posts WM_CLOSE; the window procedure destroys the window, and WM_DESTROY posts the quit
 * message that ends the loop.
 */
package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class WindowMessageLoop implements Disposable {
    private static Logger log = DebugMode.getLogger(WindowMessageLoop.class, Level.TRACE);

    private String windowName;
    private MessageHandler handler;
    /**
     * Only these messages reach the handler; every other message goes to the default handling in
     * the window procedure.
     */
    private Winuser.WindowMessage[] messages;

    /**
     * Uses a thread factory with a daemon named thread to create the message loop and to process messages.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        final ThreadFactory factory = Executors.defaultThreadFactory();
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = factory.newThread(r);
            thread.setName(windowName);
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> {
                log.error("Exception in thread " + String.valueOf(t), e);
            });
            return thread;
        }
    });
    /**
     * Null before start() has created the window and again after WM_CLOSE has been handled.
     */
    private Pointer<?> windowHandle;

    public WindowMessageLoop(String window, MessageHandler handler, Winuser.WindowMessage... messages) {

        this.windowName = window;
        this.handler = handler;
        this.messages = messages;
    }

    public interface MessageHandler {

        /**
         * The returned value becomes the window procedure's result for that message, and no
         * default processing runs for it.
         */
        long handle(Pointer<?> hwnd, Winuser.WindowMessage msg, Pointer<?> lParam, Pointer<?> wParam);
    }

    public Winuser.HDEVNOTIFY registerDeviceNotification(Dbt.DEV_BROADCAST_HANDLE interfaceFilter) {
        // Usable only after start() has returned, because notifications are sent to this window.
        Preconditions.checkNotNull(windowHandle);
        return Winuser.RegisterDeviceNotification(windowHandle, interfaceFilter.ptr, Winuser.DEVICE_NOTIFY_WINDOW_HANDLE_FLAG);
    }

    public Winuser.HDEVNOTIFY unregisterDeviceNotification(Winuser.HDEVNOTIFY handle) {
        Preconditions.checkNotNull(windowHandle);
        if (handle != null) {
            Winuser.UnregisterDeviceNotification(handle);
        }
        // Always returns null, so a caller can clear its own reference by assigning the result.
        return null;
    }

    public void start() {
        Future<?> future = executor.submit(() -> {

            WNDCLASSEX.WindowProc proc = (hwnd, msg, lParam, wParam) -> {
                Winuser.WindowMessage windowMessage = Winuser.WindowMessage.fromValue(msg);
                if (log.isTraceEnabled()) {
                    log.trace("Message: 0x{} [{}] in {}", Integer.toHexString(msg & 0xFFFF), windowMessage != null ? windowMessage : "<unknown>", windowName);
                }

                // Values without a WindowMessage constant go straight to DefWindowProc; this also
                // keeps the switch below from receiving null.
                if (windowMessage == null) {
                    return Winuser.DefWindowProc(hwnd, msg, lParam, wParam);
                } else for (Winuser.WindowMessage m : messages) {
                    if (windowMessage == m) {
                        try {
                            // The handler's return value ends processing, so a listed WM_CLOSE
                            // that returns normally skips the destroy step below. If the handler
                            // throws, the error is logged and the message falls through to the
                            // default handling.
                            return handler.handle(hwnd, m, lParam, wParam);
                        } catch (Exception ex) {
                            log.error(handler + " failed handling " + m, ex);
                        }
                    }
                }
                switch (windowMessage) {
                    case WM_CLOSE:
                        Winuser.DestroyWindow(hwnd);
                        // Clearing the handle makes dispose() and the notification methods see the
                        // window as gone.
                        windowHandle = null;
                        break;
                    case WM_DESTROY:
                        // Makes GetMessage return 0, which ends the loop on this thread.
                        Winuser.PostQuitMessage(0);
                        break;
                }
                return Winuser.DefWindowProc(hwnd, msg, lParam, wParam);
            };

            // this object needs to get unmapped
            WNDCLASSEX windowClass = STDLib.allocate(WNDCLASSEX.class).get();

            BytePointer pClassName = null;
            try {
                windowClass.cbSize((short) WNDCLASSEX.SIZEOF);
                windowClass.hInstance(Winbase.GetModuleHandle(null));
                pClassName = BytePointer.ofUtf16Le(windowName + "_class");
                windowClass.lpszClassName(pClassName);
                windowClass.lpfnWndProc(WNDCLASSEX.WindowProc.getWindowProc());
                // RegisterClassEx returns an atom; a value of zero in its low 16 bits counts as
                // failure, and the last error is raised.
                HResultException.throwLastErrorIf((Winuser.RegisterClassEx(windowClass.ptr) & 0xFFFF) == 0);
            } finally {
                // The class struct and the name buffer are freed whether or not registration
                // succeeded.
                STDLib.free(windowClass.ptr);
                if (pClassName != null) {
                    STDLib.free(pClassName);
                }
            }

            // create window
            windowHandle = Winuser.CreateWindowEx(
                    Winuser.ExtWindowStyle.WS_EX_TOPMOST.value(),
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
                    WNDCLASSEX.WindowProc.createGlobalRef(proc));

            // An exception thrown here reaches start() through future.get as an
            // ExecutionException.
            HResultException.throwLastErrorIf(windowHandle == null);
        });

        /*
         * wait until the window has been created on the executor thread,
         * the message loop below runs on that same thread
         */
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch ( Exception e) {
            // A timeout, an interrupt or a failed creation all become this exception, and in each
            // case the loop task is never submitted.
            throw new RuntimeException("Failed to create window", e);
        }

        executor.submit(() -> {
            MSG msg = STDLib.allocate(MSG.class).get();
            try {
                int ret = 0;
                // GetMessage returns a positive value for each message, 0 after the quit message
                // and -1 on error.
                while ((ret = Winuser.GetMessage(msg.ptr, windowHandle, (short) 0, (short) 0)) > 0) {
                    Winuser.TranslateMessage(msg.ptr);
                    // DispatchMessage calls the window procedure on this thread.
                    Winuser.DispatchMessage(msg.ptr);
                }
                if (ret == -1) {
                    log.error("Message loop {} terminated with error: {}", windowName, HResultException.hresultMessage(Winbase.GetLastError()));
                }
                log.info("Message loop {} terminated", windowName);
            } catch (Exception e) {
                log.error("Message loop {} failed", windowName, e);
            } finally {
                STDLib.free(msg.ptr);
            }
        });
    }

    @Override
    public void dispose() {
        log.debug("Disposing message loop {}...", windowName);
        // With no window yet, or one that is already closed, nothing is posted.
        if (windowHandle != null) {
            /*
             * DestroyWindow has to run on the thread which owns the window,
             * so WM_CLOSE is posted and handled in the window procedure.
             */
            Winuser.PostMessage(windowHandle, (short) Winuser.WindowMessage.WM_CLOSE.value(), null, null);
        }
        log.debug("Disposing message loop {} done", windowName);
    }
}
