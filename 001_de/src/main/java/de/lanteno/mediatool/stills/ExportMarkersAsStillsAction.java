package de.lanteno.mediatool.stills;

import com.google.common.base.Preconditions;

import de.lanteno.inject.Secondary;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.ThrowingTask;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports stills either for one item with a given marker list, or for every item of a selection.
 * Marker collection runs in MarkerCollectionWorker.
 */
public class ExportMarkersAsStillsAction extends BaseAction implements ThrowingTask, ExportMarkersAsStills {


  final Window window;

  /**
   * MarkerCollectionWorker reads markers and item directly. A non-null markers list puts the
   * worker into single-item mode.
   */
  @Ignored
  @Secondary
  List<Marker> markers;

  @Ignored
  @Secondary
  RegularFile item;

  @Ignored
  @Secondary
  private SelectionModel<RegularFile> selection;

  @Inject
  CustomConfigLoader project;
  @Inject
  IndexControl itemStore;
  @Inject
  SwingApplication context;
  @Inject
  Renamer filenameResolver;
  @Inject
  PreviewComponents exportSettings;
  @Inject
  MediaMetadataCache itemLookup;
  @Inject
  DescriptiveMetadataStore frameFinder;

  @Inject
  LutManager trackSettings;

  // also used by the marker collection worker
  static Logger logger = LoggerFactory.getLogger(ExportMarkersAsStills.class);

  public ExportMarkersAsStillsAction(
      @Secondary
      @Ignored Window window,
      @Secondary @Ignored String text
  ) {
    // A null text falls back to the localized default label.
    super(text != null? text : Resources.getText("Actions.Markers.ExportStills"));
    this.window = window;
  }

  @Override
  public void run() {
    // Re-evaluates enablement. Passing true takes effect only when inputs are present.
    setEnabled(true);
  }

  @Override
  public void setEnabled(boolean newValue) {
    // Stays disabled, whatever newValue is, unless there is an item with at least one marker or a
    // selection model.
    super.setEnabled(
        newValue &&
            ((this.item != null && this.markers != null && !this.markers.isEmpty()) || this.selection != null)
    );
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    Preconditions.checkState((this.item != null && this.markers != null && !this.markers.isEmpty()) || this.selection != null, "Either a selection of items or an item and a list of markers need to be specififed");


    final Window window = EventWindows.getWindow(e);

    // The worker fills this with each video's display size. LinkedHashSet keeps first-seen order
    // and drops duplicate sizes.
    Set<Resolution> streams = new LinkedHashSet<>();

    // When both are set, the single item wins over the selection.
    Sequence<RegularFile> items = item != null? new DefaultSelection<>(item) : selection.selection();

    final ProgressDialog progressDialog = new ProgressDialog(window, "Analysis");

    // Only multi-item runs get a maximum. The worker counts progress under the same condition.
    if (items.size() > 1) {
      progressDialog.setMaximum(items.size());
    }

    progressDialog.show();

    MarkerCollectionWorker worker =
        new MarkerCollectionWorker(this, streams, items, progressDialog, window);

    worker.execute();

  }


}
