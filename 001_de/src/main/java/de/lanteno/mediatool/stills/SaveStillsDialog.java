package de.lanteno.mediatool.stills;

import com.google.common.collect.ImmutableSet;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.batch.ImageSaveDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableDefinition;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * Save dialog for marker stills. It holds the services and marker groups that
 * ExportMarkerStillsWorker reads.
 */
public class SaveStillsDialog extends ImageSaveDialog {

  final SwingApplication context;
  private final CustomConfigLoader project;
  final IndexControl itemStore;
  final Renamer filenameResolver;

  final List<Pair<RegularFile, List<Marker>>> markersByItem;
  final MediaMetadataCache itemLookup;
  final DescriptiveMetadataStore frameFinder;
  final LutManager trackSettings;


  public SaveStillsDialog(SwingApplication app, Window owner, CustomConfigLoader project, IndexControl itemStore,
                          Renamer filenameResolver, final PreviewComponents exportSettings, List<SourceItem> sourceItems,
                          List<Pair<RegularFile, List<Marker>>> markersByItem,
                          Set<Resolution> streamInfo,
                          MediaMetadataCache itemLookup,
                          DescriptiveMetadataStore frameFinder,
                          LutManager trackSettings) {
    // The variable contexts limit filename variables to those for marker stills and video.
    super(owner, Resources.getText("SaveFrameDialog.Title"),
        Resources.getText("ExportMarkerAsStillsDialog.Buttons.OK"),

        project, exportSettings, ImmutableSet.of(VariableContext.EXPORT_MARKERS_AS_STILLS, VariableContext.VIDEO), sourceItems, streamInfo);

    this.context = app;
    this.project = project;
    this.itemStore = itemStore;
    this.filenameResolver = filenameResolver;
    this.markersByItem = markersByItem;
    this.itemLookup = itemLookup;
    this.frameFinder = frameFinder;
    this.trackSettings = trackSettings;

    // Timecode variables take the project settings "useDropFrame" and "zeroBasedTimeCode" once,
    // when the dialog is built. Later changes to those settings are not picked up.
    destination.addVariableBound(VariableDefinition.useDropFrame, new SimpleBooleanProperty(project.getSettings().getBoolean("useDropFrame")));
    destination.addVariableBound(VariableDefinition.useZeroBasedTimeCode, new SimpleBooleanProperty(project.getSettings().getBoolean("zeroBasedTimeCode")));
  }


  @Override
  protected void onOk() {
    // After super.onOk, the settings are built from the controls and stored in the project
    // settings before the export starts.
    super.onOk();

    StillFrameExportSettings exportJob = controls.buildSettings();
    exportJob.setFileNameExpression(destination.getPattern());

    StillFrameExportSettingsIo.saveSettings(exportJob, project.getSettings());

    // The same dialog is passed twice: once as the source of inputs and once as the progress
    // owner.
    ExportMarkerStillsWorker worker = new ExportMarkerStillsWorker(this, this, exportJob);
    worker.execute();
  }
}
