/*
 * Opens a fixed URL in the system's default browser through java.awt.Desktop, then hands that URL
 * to an optional callback. If the string is not a valid URI or the desktop cannot browse, the
 * exception is caught and logged as a warning, and the callback is not invoked.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseLinkAction extends BaseAction {
    private static final Logger logger = LoggerFactory.getLogger(BrowseLinkAction.class);
    private final String url;
    /**
     * Optional listener. It stays null unless setOnOpened is called, and null means no
     * notification.
     */
    private Consumer<String> onOpened;

    public BrowseLinkAction(String url) {
        this.url = url;
    }

    public BrowseLinkAction(String url, String name) {
        super(name);
        this.url = url;
    }

    public BrowseLinkAction(String url, String name, Icon icon) {
        super(name, icon);
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Desktop.getDesktop().browse(new URI(url));
            // This line is reached only if browse returned without throwing, so the callback sees
            // only links that were handed to the browser.
            if (onOpened != null) {
                onOpened.accept(url);
            }
        } catch (Exception ex) {
            logger.warn("Could not parse and open link {}", url);
        }
    }

    public Consumer<String> getOnOpened() {
        return onOpened;
    }

    public void setOnOpened(Consumer<String> onOpened) {
        this.onOpened = onOpened;
    }
}
