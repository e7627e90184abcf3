/*
 * Re-adds a previously registered provider folder to the workspace without showing a file chooser.
 * The provider pair holds a fallback name first and a URI string second. The URI supplies both the
 * menu name and the folder handed to addFolder.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.inject.Secondary;
import de.lanteno.media.components.index.DisplayNames;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReopenProviderAction extends AddToWorkspaceAction implements Reopenable {
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private final Pair<String, String> provider;

    public ReopenProviderAction(
            @Secondary Pair<String, String> provider) {
        super(resolveName(provider));
        this.provider = provider;
    }

    /**
     * Static because it runs inside the super call, before provider is stored. A URI that fails to
     * parse, or a null or empty display name, falls back to provider.first.
     */
    private static String resolveName(Pair<String, String> provider) {
        String name;
        try {
            name = DisplayNames.displayNameOf(new File(new URI(provider.second)));
        } catch (URISyntaxException e) {
            name = provider.first;
        }
        if (Strings.isNullOrEmpty(name)) {
            // fallback
            name = provider.first;
        }
        return name;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        URI dir;
        try {
            dir = new URI(provider.second);
        } catch (URISyntaxException ex) {
            // An unparseable URI is logged and the action then does nothing.
            logger.error("failed opening re-registering recently unregistered provider", ex);
            return;
        }
        addFolder(provider.first, new File(dir), e.getSource());
    }
}
