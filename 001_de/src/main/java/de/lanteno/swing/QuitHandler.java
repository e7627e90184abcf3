/*
 * Completion callback for a pending quit request: complete() cancels the quit, while cancel()
 * shuts the app down and then lets the quit proceed.
 */
package de.lanteno.swing;

import com.apple.eawt.QuitResponse;

import de.lanteno.swing2.Completion;
import de.lanteno.swing2.ShutdownHook;

class QuitHandler implements Completion {

    private final QuitResponse response;
    private final ShutdownHook app;

    public QuitHandler(QuitResponse response, ShutdownHook app) {
        this.response = response;
        this.app = app;
    }

    @Override
    public void complete() {
        response.cancelQuit();
    }

    @Override
    public void cancel() {
        // Shutdown runs before performQuit so it happens before the quit goes ahead.
        app.shutdown();
        response.performQuit();
    }

}
