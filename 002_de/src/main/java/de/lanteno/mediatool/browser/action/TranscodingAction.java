/*
 * Action that starts transcoding the selected sources into one fixed output format. It rejects an
 * empty selection, then runs UnsupportedFilesScanner in the background behind a progress dialog. A
 * secondary event loop keeps the UI responsive while this method waits for the scan. If every
 * source is unsupported, it warns and stops; if only some are, UnsupportedFilesDialog lets the
 * user cancel. The remaining sources, with this action's owner, format, result consumer and
 * session context, are bound by TranscodingActionModule in a child injector that builds the
 * TranscodingDialog.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import javax.annotation.Nullable;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.options.OutputFormat;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.Transcoder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.mediatool.transcoding.OptionValue;
import de.lanteno.mediatool.transcoding.TranscodingDialog;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogResult;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodingAction extends AbstractAction implements TranscodingActionApi {

  private Logger log = LoggerFactory.getLogger (TranscodingActionApi.class);

  @Injected
  private FeatureToggles selectionContext;

  @Injected
  private PlaybackSupportChecker preferences;

  @Injected
  private MediaCache transcoder;

  @Injected
  Transcoder supportChecker;

  @Injected
  private PresetManager formatRegistry;

  @Injected
  private AppStorage settings;

  @Injected
  private MediaManager metadataWriter;

  @Nullable
  @DeprecatedMarker
  Window owner;

  @Nullable
  @DeprecatedMarker
  OptionValue sessionContext;

  @DeprecatedMarker
  protected Selectable<SourceItem> selectionSource;
  @DeprecatedMarker
  protected SwingApplication errorContext;

  @Nullable
  @DeprecatedMarker
  Consumer<OutputFormat> resultConsumer;
  /**
   * Output format this action produces. Its name is the action's label, and
   * TranscodingActionModule binds it for the dialog.
   */
  final OutputFormat item;

  public TranscodingAction (@DeprecatedMarker OutputFormat outputFormatChoice)  {
    super (outputFormatChoice.getName ());
    this.item = outputFormatChoice;
  }

  @Override
  public void actionPerformed (ActionEvent e) {

    // Resolved from the first event and cached. TranscodingActionModule later binds this same
    // window for the dialog.
    if (this.owner == null) owner = SwingEvents.findWindow (e);
    Selection<SourceItem> selection = selectionSource.selection ();
    // An empty selection stops here with an error message, before any progress dialog or worker is
    // created.
    if (selection.isEmpty ()) {
      JOptionPane.showMessageDialog
      (this.owner,
          Resources.getString ("TranscodingAction.MessageDialogs.NoSuitableFile.Message"),
          Resources.getString ("TranscodingAction.MessageDialogs.NoSuitableFile.Title"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    ProgressDialog progress = new ProgressDialog (this.owner, "Analyzing Input");
    // One unit per selected source, e.g. 4 sources give a maximum of 4.
    progress.setMaximum (selection.size ());
    progress.open ();

    // The scan runs in a SwingWorker; events keep being dispatched until it is done, then get()
    // below returns its list of files that cannot be transcoded.
    SwingWorker<List<RegularFile>, Void> worker = new UnsupportedFilesScanner (this, selection, progress);
    // The secondary loop lets this method wait for the worker on the event dispatch thread while
    // events, including progress repaints, keep being handled.
    SecondaryLoop scanLoop = Toolkit.getDefaultToolkit ().getSystemEventQueue ().createSecondaryLoop ();
    worker.addPropertyChangeListener (evt -> {
      // Leaving the loop on DONE resumes this method right after enter().
      if (SwingWorker.StateValue.DONE == evt.getNewValue ()) scanLoop.exit ();
    });
    worker.execute ();
    // The loop is entered only if the scan has not already finished. Once it has, get() below
    // returns without blocking.
    if (!worker.isDone ()) scanLoop.enter ();
    try {
      List<RegularFile> unsupported = worker.get ();
      // Compares counts: e.g. 3 unsupported out of 3 ends here with a warning, while 1 out of 3
      // goes on to the dialog below.
      if (unsupported.size () == selection.size ()) {
        // nothing to process in the selection ...
        JOptionPane.showMessageDialog
        (this.owner,
            Resources.getString ("TranscodingAction.MessageDialogs.NoTranscodableFile.Message"),
            Resources.getString ("TranscodingAction.MessageDialogs.NoTranscodableFile.Title"),
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      if (!unsupported.isEmpty ()) {
        UnsupportedFilesDialog dlg = new UnsupportedFilesDialog
            (
                this,
                this.owner,
                Resources.getString ("TranscodingAction.MessageDialogs.SomeFilesUnsupported.Title"),
                unsupported
                );

        // Only an explicit cancel aborts. Any other result continues with the supported sources.
        if (dlg.showAndGetResult () == DialogResult.CANCELLED) {
          return;
        }
      }

      // remove unsupported files from selection
      ArrayList<SourceItem> ok = new ArrayList<> ();
      // Items are matched by their RegularFile, so every item that shares an unsupported file is
      // dropped.
      for (SourceItem sources : selection) {
        if (!unsupported.contains (sources.getItem ())) {
          ok.add (sources);
        }
      }

      // The child injector hands the filtered list and this action's state to the dialog through
      // TranscodingActionModule, so those fields must be set before this point.
      TranscodingDialog owm = errorContext
          .getInjector ()
          .createChild (new TranscodingActionModule (this, ok))
          .getInstance (TranscodingDialog.class);
      // The dialog's result is not used here.
      owm
      .showAndGetResult ()
      ;
    } catch (InterruptedException ex) {
      // Interruption while reading the scan result is logged, and the action ends without an error
      // dialog.
      log.warn ("Interrupted", ex);
      return;
    } catch (ExecutionException ex) {
      // An exception thrown by the scan arrives wrapped in ExecutionException and is shown to the
      // user.
      ErrorDialogs.showError(errorContext, owner, ex);
    }

  }
}
