/*
 * Opens MetaDataMaintenanceDialog for the current view-item selection. The injected
 * DescriptiveMetadataStore, the inherited selection model and the shared logger are all read later
 * by the dialog and by MetaDataRewriteWorker through this action.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class MetaDataMaintenanceAction extends SelectionBoundAction<ViewItem> {

    static final Logger LOG = LoggerFactory.getLogger(MetaDataMaintenanceAction.class);

    final DescriptiveMetadataStore metaDataStore;

    @Inject
    public MetaDataMaintenanceAction(SelectionModel<ViewItem> model, SwingApplication windows, DescriptiveMetadataStore tagStore) {
        super(Resources.getText("Browser.Actions.MetaDataMaintenance"), model, windows);
        this.metaDataStore = tagStore;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The window found from the event is passed both as the dialog's owner and as the parent
        // that the dialog keeps for the progress and error dialogs.
        Window owner = EventWindows.windowOf(event);
        new MetaDataMaintenanceDialog(this, owner,
                Resources.getText("MetaDataMaintenanceDialog.Title"), owner)
                .showDialog();
    }
}
