/*
 * A menu action that adds one recent entry back to the workspace through the inherited
 * addToWorkspace. The pair holds a fallback name first and a URI string second; the URI gives both
 * the menu title and the file that is added.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.base.Pair;
import de.lanteno.mediatool.MacVolumes;
import de.lanteno.support.DeprecatedMarker;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentProviderMenuAction extends AddFilesAction implements RecentProviderAction  {

    private Logger log = LoggerFactory.getLogger(getClass().getName());

    private final Pair<String,String> entry;
    
    public RecentProviderMenuAction(@DeprecatedMarker Pair<String,String> pair) {
        super(resolvePath(pair));
                
        entry = pair;
    }

    /**
     * The title is the display name of the URI's file path: file:/Volumes/Media becomes
     * /Volumes/Media before MacVolumes.displayName. A URI that cannot be parsed falls back to the
     * first value.
     */
    private static String resolvePath(Pair<String,String> pair) {
        try {
            return MacVolumes.displayName(new File(new URI(pair.second)).getAbsolutePath());
        } catch (URISyntaxException e) {
            return pair.first;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            addToWorkspace(entry.first, new File(new URI(entry.second)));
        } catch (URISyntaxException ex) {
            // A URI that cannot be parsed adds nothing and is only logged.
            log.error("failed opening re-registering recently unregistered provider",ex);
        }
    }

}
