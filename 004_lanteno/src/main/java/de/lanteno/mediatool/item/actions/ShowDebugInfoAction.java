/*
 * Opens a DebugInfoDialog for the first selected view item, parented to the window the event came
 * from. The package-private service fields are what the dialog reads through its owner reference
 * while it builds its report.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.mediatool.item.ViewItem;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDebugInfoAction extends AbstractAction {
    /**
     * Package-private so DebugInfoDialog can report errors through it.
     */
    final SwingApplication errorReporter;
    private final ActionDataSource<ViewItem> selection;

    /**
     * These three services are read only by DebugInfoDialog.
     */
    final DescriptiveMetadataStore metadataSession;
    final MediaInfoProvider mediaInfoProvider;
    final MetaDataCache metadataCache;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public ShowDebugInfoAction(SwingApplication errorReporter,
                               ActionDataSource<ViewItem> selection,
                               DescriptiveMetadataStore metadataSession,
                               MediaInfoProvider mediaInfoProvider,
                               MetaDataCache metadataCache) {
        super("Show Debug Info");
        this.errorReporter = errorReporter;
        this.selection = selection;
        this.metadataSession = metadataSession;
        this.mediaInfoProvider = mediaInfoProvider;
        this.metadataCache = metadataCache;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the first selected item is shown; the rest of the selection is ignored.
        ViewItem item = selection.selection().first();
        new DebugInfoDialog(this, EventWindows.getWindow(event), item).showDialog();
    }
}
