package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.FsNode;
import de.lanteno.mediatool.feedback.FeedbackAction;
import de.lanteno.mediatool.feedback.ReportType;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.Window;
import java.io.File;
import java.util.stream.StreamSupport;

import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

/**
 * Static helpers for the error dialog and the missing-file dialog. Logging and argument checks run
 * on the calling thread.
 */
public class ErrorDialogs {

  public static void showError(SwingApplication app, Window owner, Throwable e) {

    showError(app, owner, Resources.getText("ErrorDialog.DefaultTitle"), e);
  }

  public static void showError(SwingApplication app, Window owner, String title, Throwable e) {

    Preconditions.checkNotNull(app);

    // The error is logged before any dialog is queued, so it is recorded even if the dialog never
    // appears.
    LoggerFactory.getLogger(MediaTool.class).error("Unhandled error", e);

    Runnable show = () -> {
      ErrorDialog dlg = new ErrorDialog(owner, title, e,
          app.getActionInstance(
              FeedbackAction.class,
              Resources.getText("ErrorDialog.ReportErrorButton.Text"),
              e,
              ReportType.UNHANDLED_ERROR
          )
      );
      dlg.showDialog();
    };

    // Swing components must be built on the event dispatch thread. Calls from workers or other
    // threads get the dialog queued instead of shown at once.
    if (SwingUtilities.isEventDispatchThread()) {
      show.run();
    } else {
      SwingUtilities.invokeLater(show);
    }
  }

  public static void confirmOverwrite(SwingApplication app, Window owner, Iterable<FsNode> files, boolean clearSelection) {

    Preconditions.checkNotNull(app);

    // Throws IllegalStateException if any entry exists. The iterable is walked up to three times,
    // so it must be re-iterable.
    Preconditions.checkState(StreamSupport.stream(files.spliterator(), true).
        noneMatch(FsNode::exists), "none of the given files in the selection are allowed to exist");

    // The clear-selection option is shown only when requested and at least one entry is a file.
    boolean showClearSelection = clearSelection && StreamSupport.stream(files.spliterator(), true).
        anyMatch(FsNode::isFile);

    boolean multipleFiles = StreamSupport.stream(files.spliterator(), false).count() > 1;

    FileNotFoundDialog dlg = new FileNotFoundDialog(owner, multipleFiles, showClearSelection);

    DialogResult result = dlg.showDialog();

    // Clearing is queued to the event thread, so it runs after this method has returned.
    if (showClearSelection && result == DialogResult.OK) {
      SwingUtilities.invokeLater(() -> {
        app.getInstance(BrowserView.class).clearSelection();
      });
    }
  }

  public static void confirmOverwrite(SwingApplication app, Window owner, Iterable<File> files) {

    Preconditions.checkNotNull(app);

    Preconditions.checkState(StreamSupport.stream(files.spliterator(), true).
        noneMatch(File::exists), "none of the given files in the selection are allowed to exist");

    boolean multipleFiles = StreamSupport.stream(files.spliterator(), false).count() > 1;

    FileNotFoundDialog dlg = new FileNotFoundDialog(owner, multipleFiles, true);

    DialogResult result = dlg.showDialog();

    // Unlike the FsNode variant, the option is always shown here, so OK always clears the
    // selection.
    if (result == DialogResult.OK) {
      SwingUtilities.invokeLater(() -> {
        app.getInstance(BrowserView.class).clearSelection();
      });
    }
  }
}
