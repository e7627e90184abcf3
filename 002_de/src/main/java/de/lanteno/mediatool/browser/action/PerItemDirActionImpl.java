/*
 * Swing action that looks up the cache folder kept for the first selected file and reveals it in
 * the desktop file browser. The folder lives under the cache storage root in a per-item subfolder,
 * addressed by the file's system id path. When that folder does not exist, an information dialog
 * names the file instead.
 */
package de.lanteno.mediatool.browser.action;


import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.SystemIds;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import de.lanteno.content.ResourceException;
import java.awt.Desktop;

public class PerItemDirActionImpl
    extends AbstractAction
    implements PerItemDirAction
{
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @DeprecatedMarker
    private Selectable<RegularFile> selectionHolder;

    @Injected
    private AppStorage context;

    @DeprecatedMarker
    private SwingApplication errorReporter;

    public PerItemDirActionImpl()
    {
        super("Show Per-Item Dir in Finder");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Selection<RegularFile> selection = selectionHolder.selection();
            RegularFile mediaFile = selection.first();
            // The path is built in three steps: the cache storage root, then the fixed per-item
            // folder, then the path derived from the system id of the first selected file.
            Folder perItemFolder = context.getCacheStorage().getRoot().resolveFolder("per-item").resolveFolderPath(SystemIds.getSystemId(mediaFile));
            if(perItemFolder.exists())
            {
                // Only an existing folder is handed to the desktop, converted to a java.io.File
                // first.
                Desktop.getDesktop().browseFileDirectory(FileUtils.fromResource(perItemFolder));
            }
            else
            {
                JOptionPane.showMessageDialog(SwingEvents.findWindow(e), "No item dir found for " + mediaFile.getName(), "No item dir", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (ResourceException e1)
        {
            // A ResourceException from resolving the folder goes to the error dialog.
            ErrorDialogs.showError(errorReporter, SwingEvents.findWindow(e), e1);
        }

    }
}
