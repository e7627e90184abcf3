/*
 * Stand-in for com.apple.eawt.Application, macOS's Java 8 application API, which no package registry
 * serves. Only the members the program calls; each hands the handler on to java.awt.Desktop, which
 * does that work on current JDKs.
 */
package com.apple.eawt;

import java.awt.Desktop;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesHandler;

public class Application {

    private static Application application;

    private final Desktop desktop = Desktop.getDesktop();

    private Application() {
    }

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public void setAboutHandler(AboutHandler handler) {
        desktop.setAboutHandler(handler);
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        desktop.setOpenFileHandler(handler);
    }

    public void setPreferencesHandler(PreferencesHandler handler) {
        desktop.setPreferencesHandler(handler);
    }

    public void setQuitHandler(QuitHandler handler) {
        desktop.setQuitHandler((e, response) -> handler.handleQuitRequestWith(e, new QuitResponse(response)));
    }

    public void addAppEventListener(AppEventListener listener) {
        desktop.addAppEventListener(listener);
    }

    public void removeAppEventListener(AppEventListener listener) {
        desktop.removeAppEventListener(listener);
    }
}
