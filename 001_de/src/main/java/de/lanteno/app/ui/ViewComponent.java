package de.lanteno.app.ui;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * A view of the main window: it builds its component once, for a parent, and is installed while
 * shown and uninstalled when it goes away.
 */
public interface ViewComponent {

    /** Builds the view's component; called once, before install. */
    JComponent createComponent(Component parent);

    void install();

    void uninstall();
}
