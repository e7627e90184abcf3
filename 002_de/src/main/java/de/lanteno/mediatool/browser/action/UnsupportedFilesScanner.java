package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browser.actions.InhomogeneousItemsDialog;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.browser.actions.TranscodeActionImpl;
import de.lanteno.mediatool.browser.actions.TranscodeActionModule;
import de.lanteno.mediatool.browser.actions.UnsupportedFilesDialog;
import de.lanteno.mediatool.browser.actions.ValidationLog;
import de.lanteno.mediatool.transcoding.TranscodingDialog;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing2.Sequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Background pass over a selection that collects the files the action's transcoder cannot handle
 * and keeps the others as the items to transcode; for a concatenation it checks that the items
 * agree (validationLog), joins them into one source and merges their metadata. It closes the
 * progress dialog when it finishes and then, on the event thread, opens the transcoding dialog for
 * the transcodable items.
 */
public class UnsupportedFilesScanner extends SwingWorker<List<RegularFile>, Void> {

  final Sequence<SourceItem> selection;
  final ProgressDialog progressMonitor;
  public final TranscodeActionImpl action;
  final List futures;
  public final List<SourceItem> sourceItems = new ArrayList<>();
  public final Map<SourceItem, DescriptiveMetaData> parameters = new HashMap<>();
  public ValidationLog validationLog = new ValidationLog();

  public UnsupportedFilesScanner (TranscodeActionImpl action, Sequence<SourceItem> selection, ProgressDialog progressMonitor, List futures) {
    super ();
    this.action = action;
    this.selection = selection;
    this.progressMonitor = progressMonitor;
    this.futures = futures;
  }

  // collects each distinct file of the selection that cannot be transcoded; the others are kept
  // as the items to transcode
  protected List<RegularFile> collectUnsupportedItems () {
    List<RegularFile> result = new ArrayList<> ();
    for (SourceItem sources : selection) {
      RegularFile i = sources.getItem ();
      if (!action.mediaFile.isTranscodable (i)) {
        if (!result.contains (i)) {
          result.add (i);
        }
      } else {
        sourceItems.add (sources);
      }
      SwingUtilities.invokeLater (() -> progressMonitor.increment (1));
    }
    return result;
  }

  @Override
  protected void process (List chunks) {
    progressMonitor.setProgress (chunks.size ());
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void done () {
    // done() runs on the event thread after doInBackground, whether the scan returned or threw.
    progressMonitor.finish ();
    List<RegularFile> unsupported;
    try {
      unsupported = get ();
    } catch (InterruptedException e) {
      return;
    } catch (ExecutionException e) {
      TranscodeActionImpl.log.warn ("Transcoding preparation failed", e.getCause ());
      return;
    }
    String title = Resources.getText ("TranscodingAction.ProgressMonitor.Title");
    if (!unsupported.isEmpty ()) {
      new UnsupportedFilesDialog (this, action.window, title, unsupported).showDialog ();
    }
    if (sourceItems.isEmpty ()) {
      return;
    }
    if (validationLog.hasErrors ()) {
      new InhomogeneousItemsDialog (this, action.window, title, new ButtonType[] { ButtonType.OK_BUTTON }, false).showDialog ();
      return;
    }
    if (validationLog.hasWarnings () && new InhomogeneousItemsDialog (this, action.window, title,
        new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON }, true).showDialog () != DialogResult.OK) {
      return;
    }
    // The transcoding dialog is built by a child injector with this worker's items, the action's
    // window, preset and settings (TranscodeActionModule); its OK submits the batch.
    TranscodingDialog dialog = action.errorFactory.getInjector ().createChild (new TranscodeActionModule (this))
        .getInstance (TranscodingDialog.class);
    dialog.showDialog ();
  }

  @Override
  protected List<RegularFile> doInBackground () {
    List<RegularFile> unsupported = collectUnsupportedItems ();
    if (action.actionHandler == OutputMode.CONCAT && sourceItems.size () >= 2) {
      validationLog = action.buildInhomogeneousReport (action.mediaFile.analyzeInputs (sourceItems));
      // the dialog and the job take the items as one source: their files one after the other
      SourceItem combined = SourceItem.of (MediaConcat.concatenate (sourceItems.stream ().map (SourceItem::getItem).collect (Collectors.toList ())));
      parameters.put (combined, TranscodeActionImpl.mergeMetadata (sourceItems));
      sourceItems.clear ();
      sourceItems.add (combined);
    }
    return unsupported;
  }
}
