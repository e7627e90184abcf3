/*
 * Clears cached metadata for the files selected in the browser view. actionPerformed first asks
 * the user through ClearCacheDialog which kinds of cached data to clear. It then converts the
 * current selection into a Sequence and hands both to a ClearCacheWorker that runs in the
 * background. The action is enabled only while the selection is non-empty, a rule inherited from
 * SelectionBoundAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ClearCacheDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearCacheAction extends SelectionBoundAction<ViewItem> {

    private Logger logger = LoggerFactory.getLogger(ClearCacheAction.class.getName());

    /**
     * Package-visible so that ClearCacheWorker can call clearCache on it.
     */
    final MediaMetadataCache cacheManager;
    private final AppStore dataStore;

    @Inject
    public ClearCacheAction(
            SelectionModel<ViewItem> model,
            SwingApplication selectionProvider,
            MediaMetadataCache cacheManager,
            AppStore dataStore) {
        super(Resources.getText("Browser.Actions.ClearCache"), model, selectionProvider);
        this.cacheManager = cacheManager;
        this.dataStore = dataStore;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.windowOf(event);
        List selectedTargets = ClearCacheDialog.builder()
                .owner(window)
                .withTechnicalData(true)
                .dataStore(dataStore)
                .build()
                .showForResult();
        // A cancelled dialog or an empty choice leaves all caches untouched.
        if (selectedTargets == null || selectedTargets.isEmpty()) {
            return;
        }
        Sequence targets = ViewUtils.toSelection(model.selection());
        ProgressDialog dialog = new ProgressDialog(
                window,
                Resources.getText("ClearCacheDialog.ProgressDialog.Title"));
        dialog.setStringPainted(true);
        // One progress step per selected file, matching the count the worker publishes.
        dialog.setMaximum(targets.size());
        dialog.setText(Resources.getText("ClearCacheDialog.ProgressDialog.Title"));
        dialog.show();
        new ClearCacheWorker(this, targets, dialog, selectedTargets, window).execute();
    }
}
