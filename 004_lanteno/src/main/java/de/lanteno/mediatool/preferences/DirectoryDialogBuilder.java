/*
 * Fluent builder that collects the owner window, title and initial path for a DirectoryDialog; any
 * value not set stays null and is passed on as is.
 */
package de.lanteno.mediatool.preferences;

import java.awt.Window;

public class DirectoryDialogBuilder {

    private Window window;
    private String title;
    private String path;

    public DirectoryDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public DirectoryDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DirectoryDialogBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Each call creates a new dialog from the current values.
     */
    public DirectoryDialog build() {
        return new DirectoryDialog(window, title, path);
    }
}
