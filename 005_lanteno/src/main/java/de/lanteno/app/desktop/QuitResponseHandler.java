/*
 * Answers a desktop quit request. Cancelling is passed on to the wrapped QuitResponse when one was
 * given and does nothing otherwise. Performing the quit runs the application's shutdown and then
 * ends the JVM.
 */
package de.lanteno.app.desktop;

import java.awt.desktop.QuitResponse;

public class QuitResponseHandler implements QuitResponse {

    private final QuitResponse delegate;
    final Application app;

    public QuitResponseHandler(Application app) {
        this.app = app;
        this.delegate = null;
    }

    public QuitResponseHandler(Application app, QuitResponse delegate) {
        this.app = app;
        this.delegate = delegate;
    }

    @Override
    public void cancelQuit() {
        if (delegate != null) {
            delegate.cancelQuit();
        }
    }

    @Override
    public void performQuit() {
        app.shutdown().whenComplete((r, x) -> {
            if (x != null) {
                app.log.error("Error during shutdown", x);
            }
            // The exit status is 0 after a clean shutdown and 1 when the shutdown future completed
            // with an error.
            System.exit((x == null) ? 0 : 1);
        });
    }

}
