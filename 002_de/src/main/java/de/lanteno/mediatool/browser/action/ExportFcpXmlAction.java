/*
 * Swing action that exports the current selection as FCP XML. Each run first seeds export settings
 * in a persisted namespace and shows ExportFcpXmlDialog, which reads those settings and writes
 * them back on OK. If the dialog yields settings, the action picks a destination: a new temporary
 * file when useTempFile is set, otherwise a file chosen in a native save dialog. It then opens a
 * progress dialog sized to the selection and hands destination, options, selection, progress and
 * the event to FcpXmlExportWorker. The dialog reads this action's useTempFile and bundleIdOverride
 * fields directly.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.apple.fcpxml.clip.UpdateBehaviour;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.ExportService;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.format.export.XmlExporter;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFcpXmlAction extends AbstractAction {

  static Logger log = LoggerFactory.getLogger (ExportFcpXmlAction.class);

  /**
   * Extension used for the suggested file name, the save-dialog filter and the final destination
   * file.
   */
  private final static String xmlExtension = "xml";

  /**
   * Namespace holding the dialog's persisted choices. ExportFcpXmlDialog spells the keys below out
   * as literals, so a renamed key must change in both places.
   */
  private final static String exportDialogKey = "exportAsFCPXMLDialog";
  private final static String updateBehaviourKey = "updateBehaviour";
  private final static String includeSubclipsKey = "includeSubclips";
  private final static String openAfterExportKey = "openAfterExport";
  private final static String bundleIdKey = "applicationBundleID";

  @Inject
  private MediaCache transcoder;
  @Inject
  private MediaManager writer;
  @Inject
  private Selectable<RegularFile> selectionSource;
  @Inject
  SwingApplication errorContext;
  @Inject
  ExportService exportService;
  @Inject
  XmlExporter formatSource;
  @Inject
  private AppStorage settingsSource;
  /**
   * Selects temp-file mode. ExportFcpXmlDialog also reads it to drop the open-after-export
   * checkbox and to force opening.
   */
  @Inject
  boolean useTempFile;
  /**
   * In temp-file mode, ExportFcpXmlDialog resolves this by name to choose the target application.
   */
  @Inject
  String bundleIdOverride;

  /**
   * Cached owner window, set from the first event that has none and reused on later runs.
   */
  Window owner;

  /**
   * With tempFile true, the second argument is taken as an application name and the label becomes
   * the string form of the matching ExportTargetApp. Otherwise the argument itself is the label.
   */
  @Inject
  public ExportFcpXmlAction (boolean tempFile, String tempFileExportTarget) {
    if (tempFile) {
      this.putValue (NAME, ExportTargetApp.fromName (tempFileExportTarget).toString ());
    } else {
      this.putValue (NAME, tempFileExportTarget);
    }
  }

  @Override
  public void actionPerformed (ActionEvent e) {

    // The putDefault calls run before the dialog exists, so each key the dialog reads has a value.
    // This matters for updateBehaviour, which the dialog passes to UpdateBehaviour.valueOf.
    DataStore settings = settingsSource.getDataStore ().namespace (exportDialogKey);
    settings.putDefaultString (updateBehaviourKey, UpdateBehaviour.ADDIFNOTFOUND.toString ());
    settings.putDefaultBoolean (includeSubclipsKey, true);
    settings.putDefaultBoolean (openAfterExportKey, true);
    settings.putDefaultString (bundleIdKey, ExportTargetApp.DEFAULT.bundleId);

    if (this.owner == null) {
      this.owner = SwingEvents.findWindow (e);
    }

    ExportFcpXmlDialog od = new ExportFcpXmlDialog
    (
        this,
        this.owner, Resources.getString ("ExportFcpXmlDialog.Title"),
        Dialog.ModalityType.APPLICATION_MODAL,
        new DialogOption[]
        {
            DialogOption.OK_BUTTON,
            DialogOption.CANCEL_BUTTON,
        },
        settings);
    ExportSettings options = (ExportSettings) od.showAndGetValue ();
    // No settings from the dialog means nothing is exported and no destination is asked for.
    if (options == null) return;

    Selection selection = selectionSource.selection ();

    File temp = null;
    try {
      if (this.useTempFile) {
        // The file is created in the default temporary directory, with the mediatool prefix and
        // .xml suffix.
        temp = File.createTempFile ("mediatool", ".xml");
      } else {
        FileDialog dlg = FileDialogFactory.createFileDialog (this.owner, "Export XML", FileDialog.SAVE);
        // Suggests clips.xml when more than one item is selected, and clip.xml for one or none.
        dlg.setFile ((selection.size () > 1 ? "clips." : "clip.") + xmlExtension);
        // The filter admits only names whose extension is exactly xml.
        dlg.setFilenameFilter ((dir, name) -> {
          return xmlExtension.equals (FileUtils.extension (name));
        });
        dlg.setMode (FileDialog.SAVE);
        dlg.setVisible (true);
        // AWT returns null here when the save dialog is cancelled, so temp stays null and the
        // export below is skipped.
        String file = dlg.getFile ();
        if (file != null) {
          File target = new File (new File (dlg.getDirectory ()), file);
          temp = FileUtils.withExtension (target, xmlExtension);
        }
      }
      if (temp != null) {
        final File dest = temp;
        // The progress dialog's parent is looked up from the event again instead of using the
        // cached owner.
        ProgressDialog progress = new ProgressDialog
            (SwingEvents.findWindow (e), Resources.getString ("ExportFcpXmlDialog.ProgressMonitor.Title"));
        // One unit per selected item, e.g. 5 selected files give a maximum of 5.
        progress.setMaximum (selection.size ());
        progress.setNote
        (Resources.getString ("ExportFcpXmlDialog.ProgressMonitor.Labels.Exporting"));
        progress.open ();

        // The export work is delegated to the worker; this method returns once execute has been
        // called.
        new FcpXmlExportWorker
        (this, dest, options, selection, progress, e)
        .execute ();
      }

    } catch (IOException ex) {
      // Only IOException is caught, e.g. a failure to create the temporary file. It is reported
      // against the cached owner.
      ErrorDialogs.showError(this.errorContext, this.owner, ex);
    }
  }
}
