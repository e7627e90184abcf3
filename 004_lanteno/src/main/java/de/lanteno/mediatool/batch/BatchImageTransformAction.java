/*
 * Starts a batch image conversion for the files selected in the navigator. It reads the selection,
 * opens a progress dialog sized to the item count and hands off to a SelectionLoadWorker. That
 * worker gathers frame sizes in the background and then builds the conversion dialog. Apart from
 * navigator, the injected fields are not read here; the worker reads them from this action to
 * build the dialog.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.app.NullAllowed;
import de.lanteno.app.workbench.ActionDataSource;
import de.lanteno.app.workbench.ActionRegistry;
import de.lanteno.app.workbench.MediaSelection;
import de.lanteno.inject.FactoryParameter;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.ResolutionSelection;
import de.lanteno.mediatool.filenaming.FileNamePresenterProviderAlias;
import de.lanteno.mediatool.filenaming.FileNameResolver;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class BatchImageTransformAction extends AbstractAction implements ImageCreationAction {

    @Inject ActionDataSource<RegularFile> navigator;
    @Inject ActionRegistry context;
    @Inject CustomConfigLoader sourceProvider;
    @Inject VolumeService resourceSupplier;
    @Inject FileNameResolver filenamePattern;
    @Inject
    FileNamePresenterProviderAlias dialogFactory;


    /**
     * A null name falls back to the localized default label, so the factory may pass null.
     */
    public BatchImageTransformAction(@FactoryParameter @NullAllowed String name) {
        super(name != null ? name : Resources.getString("BatchImageTransformAction.Name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = ComponentUtils.getWindow(e);
        ResolutionSelection resolution = new ResolutionSelection();
        MediaSelection itemSelection = navigator.selection();
        // The progress dialog has an empty title and a maximum equal to the number of selected
        // items; the worker finishes it when loading ends, whether loading succeeded or failed.
        ProgressDialog progressMonitor = new ProgressDialog(owner, "");
        progressMonitor.setMaximum(itemSelection.count());
        SelectionLoadWorker worker = new SelectionLoadWorker(this, itemSelection, resolution, progressMonitor, owner);
        worker.execute();
    }

}
