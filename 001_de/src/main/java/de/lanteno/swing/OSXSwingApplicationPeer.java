/*
 * Adapts the macOS com.apple.eawt Application events to the app's PlatformPeer listener types.
 * Each setter installs a lambda on the Application that builds the matching app event and calls
 * the given listener. Application listeners are limited to ReopenListener. The map keeps the eawt
 * wrapper registered for each listener so that removeApplicationListener can find it.
 */
package de.lanteno.swing;

import com.apple.eawt.AppEventListener;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;

import de.lanteno.swing2.AboutEvent;
import de.lanteno.swing2.AboutListener;
import de.lanteno.swing2.ApplicationListener;
import de.lanteno.swing2.FileOpenListener;
import de.lanteno.swing2.FilesEvent;
import de.lanteno.swing2.PlatformPeer;
import de.lanteno.swing2.QuitEvent;
import de.lanteno.swing2.QuitListener;
import de.lanteno.swing2.ReadyEvent;
import de.lanteno.swing2.ReadyListener;
import de.lanteno.swing2.ReopenEvent;
import de.lanteno.swing2.ReopenListener;
import de.lanteno.swing2.ShutdownHook;

import java.util.HashMap;
import java.util.Map;

public class OSXSwingApplicationPeer implements PlatformPeer {

    private final Application application;
    private final ShutdownHook shutdownHook;
    /**
     * Maps each app listener to the eawt listener registered for it.
     */
    private Map<ApplicationListener, AppEventListener> listeners =
        new HashMap<ApplicationListener, AppEventListener>();

    OSXSwingApplicationPeer(ShutdownHook shutdownHook) {
        this.shutdownHook = shutdownHook;
        this.application = Application.getApplication();
    }

    @Override
    public void setAboutHandler(final AboutListener listener) {
        application.setAboutHandler(e -> {
            listener.onAbout(new AboutEvent());
        });
    }

    @Override
    public void setFileOpenHandler(final FileOpenListener listener) {
        application.setOpenFileHandler(e -> {
            listener.openFiles(new FilesEvent(e.getFiles()));
        });
    }

    @Override
    public void setPreferencesHandler(final QuitListener listener) {
        // The preferences event is delivered to the given QuitListener's onQuit, with a new
        // QuitEvent.
        application.setPreferencesHandler(e -> listener.onQuit(new QuitEvent()));
    }

    @Override
    public void setQuitHandler(final ReadyListener listener) {
        application.setQuitHandler((e, response) -> {
            // The macOS response object and the shutdown hook are handed to a new QuitHandler,
            // which the ReadyListener receives together with a new ReadyEvent.
            listener.onReady(new ReadyEvent(), new QuitHandler(response, shutdownHook));
        });
    }

    @Override
    public void addApplicationListener(final ApplicationListener listener) {
        if (listener instanceof ReopenListener) {
            final AppReOpenedListener osxListener = e -> {
                ((ReopenListener) listener).appReopened(new ReopenEvent());
            };

            application.addAppEventListener(osxListener);
            this.listeners.put(listener, osxListener);
        } else {
            // Any other ApplicationListener type is rejected with IllegalArgumentException, and
            // nothing is registered.
            throw new IllegalArgumentException("Unsupported listener: " +
                                               listener);
        }
    }

    @Override
    public void removeApplicationListener(final ApplicationListener listener) {
        AppEventListener appListener = this.listeners.get(listener);
        // A listener that was never added has no wrapper and is ignored.
        if (appListener != null) {
            application.removeAppEventListener(appListener);
        }
    }

}
