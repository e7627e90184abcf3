/*
 * Reveals the metadata cache folder of the first selected file in Finder. The folder is resolved
 * below the cache storage root as metaDataCache followed by the item's system id. If the folder
 * exists it is revealed; otherwise an information message names the item. IOExceptions raised
 * along the way are shown in an error dialog.
 */
package de.lanteno.mediatool.browser.action;

import com.apple.eio.FileManager;

import de.lanteno.app.Provided;
import de.lanteno.app.Service;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.SystemIds;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevealCacheDirActionImpl extends AbstractAction //
        implements RevealCacheDirAction {

    @Provided
    private Selectable<RegularFile> selectionSource;
    @Service
    private AppStorage preferences;
    @Provided
    private SwingApplication errorHandler;
    private Logger log = LoggerFactory.getLogger(getClass().getName());

    public RevealCacheDirActionImpl() {
        super("Show Cache Dir in Finder");
    }


    @Override
    public void actionPerformed(final ActionEvent event) {
        try {
            final RegularFile item = selectionSource.selection().first();
            // Resolves to metaDataCache followed by the item's system id below the cache root;
            // only the first selected item is used.
            Folder cacheFolder = preferences.getCacheStorage().getRoot().resolveFolder("metaDataCache").resolveEntry(SystemIds.getSystemId(item));
            // A missing folder is not treated as an error; the user gets an informational message
            // instead.
            if (cacheFolder.exists()) {
                FileManager.revealInFinder(FileUtils.fromContent(cacheFolder));
            } else {
                JOptionPane.showMessageDialog(SwingEvents.findWindow(event), //
                        "No cache dir found for " + item.getName(), //
                        "No cache dir", //
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (final IOException e) {
            // Handles IOExceptions raised while resolving or revealing the folder, parented to the
            // event's window.
            ErrorDialogs.showError(errorHandler, SwingEvents.findWindow(event), e);
        }
    }

}
