package de.lanteno.mediatool.cli;

/**
 * Disposes the injector on JVM shutdown unless the app has already started exiting.
 */
class ShutdownHook extends Thread {
    final MediaToolApp app;

    ShutdownHook(MediaToolApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (app.exiting.compareAndSet(false, true)) {
            // only dispose: System.exit inside a shutdown hook blocks for ever
            app.getInjector().dispose();
        }
    }
}
