/*
 * Runs an XML export of the current media selection in three steps: an options dialog, a choice of
 * output file, then a background worker under a progress dialog. The dialog, the worker and this
 * action share state through package-visible fields. The dialog's listeners write writeXmpAllowed,
 * openAfterExport and selectedApplication while it is open, and the worker reads them when the
 * export finishes. Control passes from actionPerformed to promptOutputFile to startExport. A null
 * options object, an empty selection or a null output file ends the chain before anything is
 * written.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.core.actions.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.actions.MediaSelection;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.options.fcpxml.ExportOptions;
import de.lanteno.media.components.cache.options.fcpxml.FcpXmlWriter;
import de.lanteno.media.components.processing.TaskBuilderFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.ExportApplication;
import de.lanteno.mediatool.services.ExportApplicationType;
import de.lanteno.content.RegularFile;
import de.lanteno.model.util.IndexStore;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.ui.actions.ConfiguredAction;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFcpXmlAction extends ConfiguredAction {

    /**
     * Fallback base name for the output file when the selected files have no common parent folder.
     */
    private static final String DEFAULT_OUTPUT_NAME = "Kyno-export";

    /**
     * Preference key names for the flags the dialog reads and writes under the same literal
     * strings.
     */
    private static final String ALWAYS_ALLOW_WRITE_XMP_KEY = "allwaysAllowWriteXMP";
    private static final String OPEN_AFTER_EXPORT_KEY = "openAfterExport";
    private static final String APPLICATION_ID_KEY = "applicationID";

    /* default */ static Logger logger = LoggerFactory.getLogger(ExportFcpXmlAction.class);

    @Inject
    private MetaDataCache fcpXmlFileService;

    @Inject
    private IndexControl mediaManager;

    @Inject
    private ActionDataSource<RegularFile> selectionProvider;

    @Inject
    /* default */ SwingApplication errorHandler;

    @Inject
    /* default */ TaskBuilderFactory exporter;

    @Inject
    /* default */ FcpXmlWriter fcpXmlWriter;

    @Inject
    private CustomConfigLoader settingsStore;

    @Inject
    /* default */ List<ExportApplication> exportApplications;

    /**
     * When true, the export goes to a temporary file that is handed to defaultApplication. The
     * save-file prompt is skipped and the application combo is fixed.
     */
    @Inject
    /* default */ boolean sendToApplication;

    /**
     * The application used in send mode. The dialog copies it into selectedApplication and uses
     * its type to decide whether the update-behaviour row is shown.
     */
    @Inject
    /* default */ ExportApplication defaultApplication;

    /* default */ ExportSettings dialogSettings;

    /* default */ final ExportOptionsProperties dialogProperties = new ExportOptionsProperties();

    /* default */ boolean writeXmpAllowed = false;
    /* default */ boolean openAfterExport = false;
    /* default */ ExportApplication selectedApplication = null;

    /**
     * The config key is passed unchanged to ConfiguredAction.
     */
    @Inject
    public ExportFcpXmlAction(String configKey) {
        super(configKey);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window dialogParent = EventWindows.getWindow(event);
        MediaSelection selection = this.selectionProvider.selection();

        // A fresh ExportSettings is created on each invocation over the dialog's namespace. Its
        // constructor registers the defaults before the dialog reads options through
        // dialogSettings, so this must run before the dialog is shown.
        DataStore myPrefs = this.settingsStore.getSettings().namespace(ExportSettings.DIALOG_ID);
        dialogSettings = new ExportSettings(myPrefs);

        // The Help button is offered only when this resource string is present and non-empty,
        // because onHelp opens helpUrl.
        String helpUrl = Resources.getOptionalString("de.lanteno.mediatool.userGuide.sendToPremiere");
        ButtonType[] buttons;
        if (Strings.isNullOrEmpty(helpUrl)) {
            buttons = new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON};
        } else {
            buttons = new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.HELP_BUTTON};
        }
        ExportFcpXmlDialog optionsDialog =
                new ExportFcpXmlDialog(
                        this,
                        dialogParent,
                        Resources.getString("ExportFcpXmlDialog.Title"),
                        Dialog.ModalityType.APPLICATION_MODAL,
                        myPrefs,
                        buttons,
                        helpUrl,
                        selection);

        // The dialog is application-modal, so this call blocks. When it returns, the dialog's
        // listeners have already updated openAfterExport and selectedApplication on this action.
        ExportOptions options = (ExportOptions) optionsDialog.showDialog();
        if (options == null) {
            // user canceled the dialog
            return;
        }

        // A plain file save is always a generic export. When the file is sent or opened, it is
        // generic only if no application is selected or the selected one is DaVinci Resolve.
        // Example: with sendToApplication false, openAfterExport true and a Premiere Pro entry
        // selected, generic export is false.
        if (!sendToApplication && !openAfterExport) {
            options.setGenericExport(true);
        } else {
            options.setGenericExport(
                    selectedApplication == null || ExportApplicationType.DAVINCI_RESOLVE.equals(selectedApplication.getType()));
        }
        promptOutputFile(dialogParent, selection, options);
    }

    /**
     * Derives the base output name from the options or the selection, then obtains the output file
     * either as a temporary file or through a save dialog.
     */
    private void promptOutputFile(Window dialogParent, MediaSelection<RegularFile> selection, ExportOptions options) {
        String defaultOutputName;
        if (options.isBinsFromSpecified() && !Strings.isNullOrEmpty(options.getBinsFromSpecifiedPath())) {
            // Every non-word character becomes a space, so a specified bin path "Clips/Day-1"
            // yields "Clips Day 1".
            defaultOutputName = options.getBinsFromSpecifiedPath().replaceAll("\\W", " ");
        } else if (selection.size() > 1) {
            // With several files, the name of their common parent folder is used. Example:
            // /a/shoot/x.mov and /a/shoot/y.mov give "shoot"; without a common parent,
            // DEFAULT_OUTPUT_NAME is used.
            defaultOutputName = IndexStore.findCommonParent(Lists.newArrayList(selection.iterator()))
                    .map(File::getName)
                    .orElse(DEFAULT_OUTPUT_NAME);
        } else if (selection.size() == 1) {
            RegularFile item = selection.first();
            // A single file gives its own base name.
            defaultOutputName = IndexStore.getBaseName(item.getFile());
        } else {
            // With an empty selection nothing is exported and no dialog appears.
            logger.warn("No selection specified, cannot create output file for XML export.");
            return;
        }

        if (sendToApplication) {
            try {
                // A new temporary directory per export lets the derived name be used without
                // clashing with earlier exports.
                Path outdir = Files.createTempDirectory("kyno");
                File outfile = new File(outdir.toFile(), defaultOutputName + ".xml");
                // The export start is queued on the Swing event thread rather than run inside the
                // current call.
                SwingUtilities.invokeLater(() -> startExport(dialogParent, selection, options, outfile));
            } catch (IOException ex) {
                // A failure to create the temporary directory is reported in an error dialog, also
                // on the event thread.
                SwingUtilities.invokeLater(() -> ErrorDialogs.show(errorHandler, dialogParent, ex));
            }
        } else {
            // The chosen file arrives asynchronously. startExport returns without exporting when
            // it receives null.
            FileDialogs.chooseSaveFile(dialogParent, "Export XML", defaultOutputName, "xml")
                    .thenAccept(file -> {
                        startExport(dialogParent, selection, options, file);
                    });
        }
    }

    /**
     * Shows the progress dialog and starts the worker. The worker opens or hands off the file when
     * it finishes.
     */
    private void startExport(Window dialogParent, MediaSelection<RegularFile> selection, ExportOptions options, File outputFile) {
        if (outputFile == null) {
            return;
        }

        // Show the dialog here with the final title now that we know which application we're sending stuff to.
        ProgressDialog progressMonitor =
                new ProgressDialog(
                        dialogParent,
                        Resources.formatText(
                                "ExportFcpXmlDialog.ProgressMonitor.Title",
                                Resources.getString(
                                        "ExportFcpXmlDialog.ProgressMonitor.Title."
                                                + (selectedApplication != null ? selectedApplication.getType() : "DEFAULT"))));

        // The maximum equals the number of selected items, because the progress listener advances
        // by exactly one per processed item.
        progressMonitor.setMaximum(selection.size());
        progressMonitor.setNote(Resources.getString("ExportFcpXmlDialog.ProgressMonitor.Labels.Exporting"));
        progressMonitor.show();
        // execute runs the export on a background thread and returns immediately.
        new ExportWorker(this, outputFile, options, selection, progressMonitor, dialogParent).execute();
    }
}
