/*
 * Finds the metadata cache folder of the first selected node and hands it to the
 * EditingAppProvider. If no such folder exists, it tells the user so instead. It is the default
 * binding for CacheDirAction.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.ResourceException;
import de.lanteno.datastore.AppStorage;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.index.SystemIdCodec;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowCacheDirAction extends AbstractAction implements CacheDirAction {

    private final SelectionModel<FsNode> selectionProvider;
    private final AppStorage mediaLibrary;
    private final EditingAppProvider folderOpener;
    private final SwingApplication errorReporter;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public ShowCacheDirAction(SelectionModel<FsNode> selectionProvider,
                              AppStorage mediaLibrary,
                              EditingAppProvider folderOpener,
                              SwingApplication errorReporter) {
        super("Show Cache Dir in Finder");
        this.selectionProvider = selectionProvider;
        this.mediaLibrary = mediaLibrary;
        this.folderOpener = folderOpener;
        this.errorReporter = errorReporter;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            FsNode node = selectionProvider.selection().first();
            // The path is the cache storage root, then metaDataCache, then the node's system path
            // from SystemIdCodec.
            Folder folder = mediaLibrary.getCacheStorage().getRoot().resolveFolder("metaDataCache").resolveFolderPath(SystemIdCodec.systemPathOfResource(node));
            // Only an existing folder is passed to exportTo. Otherwise an information dialog names
            // the node's URL.
            if (folder.exists()) {
                folderOpener.exportTo(folder);
            } else {
                JOptionPane.showMessageDialog(EventWindows.windowOf(event), "No cache dir found for " + node.toUrl(),
                        "No cache dir", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (ResourceException e) {
            ErrorDialogs.showError(errorReporter, EventWindows.windowOf(event), e);
        }
    }
}
