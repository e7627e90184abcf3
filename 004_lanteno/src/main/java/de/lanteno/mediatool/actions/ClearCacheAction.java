/*
 * Clears selected kinds of cached metadata for the media items currently selected. actionPerformed
 * asks the user for the metadata kinds through a MediaQuery dialog. It then filters the data
 * source's selection, opens a progress dialog and starts a ClearCacheWorker on that selection. The
 * worker reads the metaDataCache field and the context inherited from BaseAction.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.ComponentUtils.getWindow;

import de.lanteno.app.action.ActionDataSource;
import de.lanteno.app.action.ActionRegistry;
import de.lanteno.app.action.MediaSelection;
import de.lanteno.app.feature.FeatureChecker;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.MetadataKind;
import de.lanteno.mediatool.MediaQuery;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.filter.SelectionFilters;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearCacheAction extends BaseAction<MediaItem> {

    private Logger logger = LoggerFactory.getLogger(ClearCacheAction.class.getName());

    /**
     * Injected dependencies. The feature checker is handed to the MediaQuery so the query can
     * offer kinds per feature.
     */
    @Inject public ClearCacheAction(ActionDataSource<MediaItem> dataSource, ActionRegistry r, MetaDataCache mds, FeatureChecker fcf) {

        super(getString("Browser.Actions.ClearCache"), dataSource, r);

        this.metaDataCache = mds;
        this.featureChecker = fcf;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        Window window = getWindow(e);

        //  ask for the metadata kinds to clear

        List<MetadataKind> items = (List<MetadataKind>)MediaQuery.builder()
            .parent(window).visibleOnly(true).feature(featureChecker)
            .build()
            .select();

        // A null or empty result, for example when the query dialog is cancelled, ends the action
        // without touching the cache.
        if (items != null && !items.isEmpty()) {

            // Only the filtered selection is processed, and its size sets the progress maximum.
            MediaSelection filtered = SelectionFilters.filter(dataSource.selection());

            ProgressDialog dlg = new ProgressDialog(window, getString("ClearCacheDialog.ProgressDialog.Title"));

            // The dialog is set to indeterminate even though a maximum is set. The worker still
            // reports progress counts through setProgress.
            dlg.setIndeterminate(true);
            dlg.setMaximum(filtered.size());
            dlg.setTitle(getString("ClearCacheDialog.ProgressDialog.Title"));
            dlg.show();

            // The worker is started after the dialog is shown, so cancelling the dialog can stop
            // the loop in ClearCacheWorker.
            new ClearCacheWorker(this, filtered, dlg, items, window).execute();
        }
    }

    /**
     * Package-private so that ClearCacheWorker can call clearMetadataKinds through its owner
     * reference.
     */
    final MetaDataCache metaDataCache;
    private final FeatureChecker featureChecker;
}
