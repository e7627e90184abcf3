/*
 * Batch-transform variant of the image creation dialog that fixes the accepted item kinds to batch
 * transform and image. Pressing OK takes one settings snapshot from the shared controls and runs
 * an ImageTransformWorker instead of finishing straight away. The worker reads sourceItems, log2,
 * resourceManager and filenameResolver directly from this dialog. It calls completeOk only when
 * the whole batch ran without error, and that call saves the naming settings and runs the base
 * dialog's OK handling.
 */
package de.lanteno.mediatool.batch;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.lanteno.app.workbench.ActionRegistry;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.ResolutionSelection;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.mediatool.filenaming.FileNameResolver;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchImageTransformDialog extends ImageCreationDialog {

    /**
     * Logger that ImageTransformWorker also writes to.
     */
    final Logger log2 = LoggerFactory.getLogger(getClass().getName());
    final VolumeService resourceManager;
    final FileNameResolver filenameResolver;

    public BatchImageTransformDialog(ActionRegistry context, Window owner1,
                                     CustomConfigLoader exportProperties,
                                     VolumeService resourceManager,
                                     FileNameResolver filenamePattern,
                                     FileNamingPresenterProvider panelFactory,
                                     List<SourceItem> sourceItems,
                                     ResolutionSelection settings) {
        super(context, owner1, Resources.getString("BatchImageTransformDialog.Title"),
              Resources.getString("BatchImageTransformDialog.Buttons.OK"),
              exportProperties, panelFactory, ImmutableSet.of(ItemKind.BATCH_IMAGE_TRANSFORM, ItemKind.IMAGE),
              sourceItems, settings);
        this.resourceManager = resourceManager;
        this.filenameResolver = filenamePattern;
    }

    /**
     * Replaces the inherited OK handling so nothing is saved or closed until the worker finishes;
     * the settings are built once here, so later edits to the controls do not reach a running
     * export.
     */
    @Override
    protected void onOk() {
        log2.debug("ok pressed");
        // start long running export process
        final StillFrameExportSettings settings = controls.buildSettings();
        // The progress maximum is the item count, matching the one publish per written file that
        // the worker emits.
        int sourcesCount = Iterables.size(sourceItems);
        log2.debug("starting with {} items, settings {}", sourcesCount, settings);
        final ProgressDialog progressMonitor = new ProgressDialog(this, Resources.getString("BatchImageTransformDialog.ProgressMonitor.Title"));
        progressMonitor.setNote(Resources.getString("BatchImageTransformDialog.ProgressMonitor.Labels.TransformImages"));
        progressMonitor.setMaximum(sourcesCount);


        ImageTransformWorker worker = new ImageTransformWorker(this, progressMonitor, settings);
        worker.execute();
    }

    // runs the inherited OK handling once the export has finished, without starting another export
    void completeOk() {
        // Called only from ImageTransformWorker.done, after get() returned without an exception.
        super.onOk();
    }

}
