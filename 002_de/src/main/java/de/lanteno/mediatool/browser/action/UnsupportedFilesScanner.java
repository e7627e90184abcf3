package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Background pass over a selection that collects the files the action's transcoder cannot handle.
 * It closes the progress dialog when it finishes.
 */
class UnsupportedFilesScanner extends SwingWorker<List<RegularFile>, Void> {

  final Selection<SourceItem> selection;
  final ProgressDialog progressMonitor;
  final TranscodingAction action;

  UnsupportedFilesScanner (TranscodingAction action, Selection<SourceItem> selection, ProgressDialog progressMonitor) {
    super ();
    this.action = action;
    this.selection = selection;
    this.progressMonitor = progressMonitor;

  }

  // collects each distinct file of the selection that cannot be transcoded
  protected List<RegularFile> collectUnsupportedItems () {
    List<RegularFile> result = new ArrayList<> ();
    for (SourceItem sources : selection) {
      RegularFile i = sources.getItem ();
      if (!action.supportChecker.canTranscode (i) && !result.contains (i)) {
        result.add (i);
      }
    }
    return result;
  }

  @Override
  protected void process (List chunks) {
    progressMonitor.setProgress (chunks.size ());
  }

  @Override
  protected void done () {
    // done() runs on the event thread after doInBackground, whether the scan returned or threw.
    progressMonitor.close ();
  }

  @Override
  protected List<RegularFile> doInBackground () {
    return collectUnsupportedItems ();
  }
}
