package de.lanteno.mediatool.stills;

import com.google.common.collect.ImmutableSet;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.batch.ImageSaveDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.Set;

/**
 * Save dialog for frame-range stills. It exposes item, container and metadata so the worker can
 * recompute the same in and out points.
 */
public class ExportSelectionStillsDialog extends ImageSaveDialog {

  final SwingApplication context;
  private final CustomConfigLoader project;
  final IndexControl itemStore;
  final Renamer filenameResolver;
  final RegularFile item;
  final MediaContainer avContainer;
  final DescriptiveMetaData markerSource;

  public ExportSelectionStillsDialog(SwingApplication app,
                                     Window owner,
                                     CustomConfigLoader project,
                                     IndexControl itemStore,
                                     Renamer filenameResolver,
                                     final PreviewComponents exportSettings,
                                     RegularFile item,
                                     List<SourceItem> sourceItems,
                                     Set<Resolution> streamInfo) {

    super(owner, Resources.getText("ExportSelectionAsStillsDialog.Title"),
        Resources.getText("ExportSelectionAsStillsDialog.Buttons.OK"),
        project, exportSettings, ImmutableSet.of(VariableContext.EXPORT_SELECTION_AS_STILLS, VariableContext.VIDEO), sourceItems, streamInfo);


    this.context = app;

    // Adapted once here; the worker reads these fields instead of adapting again.
    this.avContainer = item.adaptTo(MediaContainer.class);
    this.markerSource = item.adaptTo(DescriptiveMetaData.class);

    this.item = item;
    this.itemStore = itemStore;
    this.project = project;
    this.filenameResolver = filenameResolver;
  }


  @Override
  protected void onOk() {

    // After super.onOk, settings are read from the controls and stored in the project settings
    // before exporting.
    super.onOk();

    StillFrameExportSettings exportJob = controls.buildSettings();
    exportJob.setFileNameExpression(destination.getPattern());

    StillFrameExportSettingsIo.saveSettings(exportJob, project.getSettings());

    ProgressDialog progress = new ProgressDialog(getOwner(), "Export Progress");
    // One progress step per selected source item, matching the one publish per written frame.
    progress.setMaximum(selectedItems.size());
    progress.show();

    ExportSelectionStillsWorker worker = new ExportSelectionStillsWorker(this, exportJob, progress);
    worker.execute();

  }
}
