/*
 * Clears cached metadata below the folders selected in the navigator tree. It binds to the
 * navigator's TreePath selection model and asks through ClearCacheDialog which cache kinds to
 * clear, with folder data included. It then converts the selected paths with
 * TreeSelections.toMediaList and passes them, with the chosen kinds, to a
 * ClearCacheRecursiveWorker.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ClearCacheDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.TreeSelections;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

public class ClearCacheRecursiveAction extends SelectionBoundAction<TreePath> {

    /**
     * Read by ClearCacheRecursiveWorker, which runs the recursive clearing through it.
     */
    final MediaMetadataCache cacheManager;
    private final AppStore dataStore;

    @Inject
    public ClearCacheRecursiveAction(
            SwingApplication selectionProvider,
            Navigator navigator,
            MediaMetadataCache cacheManager,
            AppStore dataStore) {
        super(
                Resources.getText("Browser.Actions.ClearCacheRecursive"),
                navigator.getSelectionModel(),
                selectionProvider);
        this.cacheManager = cacheManager;
        this.dataStore = dataStore;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.windowOf(event);
        List selectedTargets = ClearCacheDialog.builder()
                .owner(window)
                .withTechnicalData(true)
                .withFolderData(true)
                .dataStore(dataStore)
                .build()
                .showForResult();
        // A cancelled dialog or an empty choice leaves all caches untouched.
        if (selectedTargets == null || selectedTargets.isEmpty()) {
            return;
        }
        List mediaList = TreeSelections.toMediaList(this.model.selection());
        ProgressDialog dialog = new ProgressDialog(
                window,
                Resources.getText("ClearCacheDialog.ProgressDialog.Title"));
        // No maximum is set here, because the worker reports no per-item progress and the dialog
        // only shows its text until finish is called.
        dialog.setText(Resources.getText("ClearCacheDialog.ProgressDialog.Title"));
        dialog.show();
        new ClearCacheRecursiveWorker(this, mediaList, dialog, selectedTargets, window).execute();
    }
}
