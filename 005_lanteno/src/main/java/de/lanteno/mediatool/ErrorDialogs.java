/*
 * Static helpers that tell the user about failures. showError logs the throwable and then shows an
 * ErrorDialog with a report action, and it can be called from any thread. Both confirm methods
 * require that none of the given entries exist, then show a MissingFilesDialog and may queue a
 * library refresh afterwards.
 */
package de.lanteno.mediatool;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.app.desktop.Application;
import de.lanteno.content.FsNode;

import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.reporting.ReportErrorAction;
import de.lanteno.mediatool.reporting.ReportReason;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.Window;
import java.io.File;
import java.util.stream.StreamSupport;

import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

public class ErrorDialogs {

  public static void showError(final Application services, Window parent, Throwable exception) {
    showError(services, parent, Resources.getMessage("ErrorDialog.DefaultTitle"), exception);
  }

  public static void showError(final Application services, 
      final Window parent, final String title, final Throwable exception) {
    // A null application fails here with a NullPointerException before anything is logged.
    checkNotNull(services);

    // we always log unhandled errors to our log
    LoggerFactory.getLogger(MediaTool.class).error("Unhandled error", exception);

    Runnable run = () -> {
      new ErrorDialog(parent, title, exception,
          services.createAction(ReportErrorAction.class,
              Resources.getMessage("ErrorDialog.ReportErrorButton.Text"), 
                  exception, ReportReason.UNHANDLED_ERROR)).showDialog();
    };
    // On the event thread the dialog is built and shown at once. From any other thread it is
    // queued with invokeLater, so showError returns before the dialog appears.
    if (SwingUtilities.isEventDispatchThread()) {
      run.run();
    } else {
      SwingUtilities.invokeLater(run);
    }

  }

  public static void confirmAndClearSelection(Application application, Window window,
      Iterable<FsNode> invalidEntries, boolean checkForNestedDirs) {

    checkNotNull(application);

    // An entry that still exists throws IllegalStateException. The iterable is walked again below,
    // so it must hand out a fresh iterator each time.
    checkState(StreamSupport.stream(invalidEntries.spliterator(), true).noneMatch(FsNode::exists),
        "none of the given files in the selection are allowed to exist");

    boolean containsDirs = checkForNestedDirs && StreamSupport
        .stream(invalidEntries.spliterator(), true).anyMatch(FsNode::isDirectory);
    // Counts all entries: two or more set the flag, while a single entry leaves it false.
    boolean containsRootOnlyEntries = StreamSupport
        .stream(invalidEntries.spliterator(), false).count() > 1;

    MissingFilesDialog dialog = new MissingFilesDialog(window, containsRootOnlyEntries,
            containsDirs);
    DialogResult result = dialog.showDialog();
    // A refresh is queued only if nested directories were both checked for and found, and the user
    // chose OK.
    if (containsDirs && result == DialogResult.OK) {
      SwingUtilities.invokeLater(() -> application.get(LibraryModel.class).refresh());
    }

  }


  public static void confirmAndClearFiles(Application application, Window parent, Iterable<File> invalidFiles) {

    checkNotNull(application);

    checkState(StreamSupport.stream(invalidFiles.spliterator(), true).noneMatch(File::exists),
        "none of the given files in the selection are allowed to exist");

    boolean containsRootOnlyEntries = StreamSupport.stream(invalidFiles.spliterator(), false).count() > 1;

    MissingFilesDialog dialog = new MissingFilesDialog(parent, containsRootOnlyEntries, true);
    if (dialog.showDialog() == DialogResult.OK) {
      SwingUtilities.invokeLater(() -> application.get(LibraryModel.class).refresh());
    }

  }


}
