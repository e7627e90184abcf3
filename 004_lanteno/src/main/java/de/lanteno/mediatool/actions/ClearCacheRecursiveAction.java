/*
 * Clears cached metadata recursively for the folders selected in the navigator tree.
 * actionPerformed first asks for the metadata kinds, with recursive mode switched on in the query.
 * Only then does it read the current tree selection and convert it to folders. Both are handed to
 * a ClearCacheRecursiveWorker, which runs behind a progress dialog.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.ComponentUtils.getWindow;

import de.lanteno.app.action.ActionRegistry;
import de.lanteno.app.feature.FeatureChecker;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.MetadataKind;
import de.lanteno.mediatool.MediaQuery;
import de.lanteno.mediatool.navigator.NavigatorSelections;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.content.Folder;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

public class ClearCacheRecursiveAction extends BaseAction<TreePath> {

    /**
     * The data source comes from the navigator view part, so the selection is a set of TreePaths
     * and not media items.
     */
    @Inject public ClearCacheRecursiveAction(ActionRegistry r, NavigatorViewPart nvp, MetaDataCache mds, FeatureChecker fcf) {

        super(getString("Browser.Actions.ClearCacheRecursive"), nvp.getDataSource(), r);

        this.metaDataCache = mds;
        this.featureChecker = fcf;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        // ask user for target types

        Window window = getWindow(e);

        // Same query as ClearCacheAction, but with recursive(true) set.
        List<MetadataKind> targetTypes = (List<MetadataKind>)MediaQuery.builder()
            .parent(window).visibleOnly(true).recursive(true).feature(featureChecker)
            .build()
            .select();

        // Null or empty means nothing was chosen, so no dialog is shown and no worker is started.
        if (targetTypes == null || targetTypes.isEmpty())
            return;

        // get selected items after target types were selected

        List<Folder> items = NavigatorSelections.toPaths(dataSource.selection());

        // No maximum is set, because the recursive walk has no item count known up front.
        ProgressDialog dlg = new ProgressDialog(window, getString("ClearCacheDialog.ProgressDialog.Title"));

        dlg.setTitle(getString("ClearCacheDialog.ProgressDialog.Title"));
        dlg.show();

        // The worker closes the progress dialog in its done method, whether it succeeds or fails.
        new ClearCacheRecursiveWorker(this, items, dlg, targetTypes, window).execute();
    }

    /**
     * Package-private so that ClearCacheRecursiveWorker can call invalidateItem on it.
     */
    final MetaDataCache metaDataCache;
    private final FeatureChecker featureChecker;
}
