/*
 * Lets the user export the current file selection to an XML file with chosen clip options, then
 * runs the export in the background. actionPerformed shows an ExportFcpXmlDialog backed by the
 * dialog's own namespace of the preferences, and stops when it yields no options.
 * chooseFileAndExport then derives an output name and either makes a temporary directory or asks
 * for a file, and runExport shows a progress dialog and hands everything to an ExportWorker. The
 * fields alwaysAllowWriteXmp, openAfterExport and selectedService are shared state: the dialog
 * reads and writes them, and the worker reads them once the export ends. The injected exporter and
 * exportJob are configured anew by each worker run.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.export.clip.ClipExporter;
import de.lanteno.media.components.export.clip.ClipOptions;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.EditingApplication;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.ui.action.BaseAction;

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

/**
 * Exports the selected items as an XML file.
 *
 * <p>Before the export an options dialog is shown; the export itself is done by the {@link ClipExporter}
 * instance, and the result may be opened in an editing application afterwards.</p>
 *
 */
public class ExportFcpXmlAction extends BaseAction {

    /**
     * Output name used when several selected files yield no common path.
     */
    private static final String DEFAULT_EXPORT_NAME = "Kyno-export";

    /**
     * Namespace of the preferences that holds every value the export dialog loads and stores.
     */
    private static final String DIALOG_ID = "exportAsFCPXMLDialog";

    /**
     * Setting keys inside that namespace; the dialog uses the same strings as literals, so a
     * renamed key has to be changed there as well.
     */
    private static final String UPDATE_BEHAVIOUR_KEY = "updateBehaviour";

    private static final String BINS_FROM_FOLDERS_KEY = "binsFromFolders";
    private static final String BINS_FROM_SPECIFIED_KEY = "binsFromSpecified";

    private static final String BINS_FROM_FOLDERS_ROOT_KEY = "binsFromFoldersRoot";
    private static final String BINS_FROM_SPECIFIED_PATH_KEY = "binsFromSpecifiedPath";

    private static final String SUBCLIPS_AS_MARKERS_KEY = "subclipsAsMarkers";
    private static final String CREATE_SUBCLIPS_KEY = "createSubclips";

    private static final String WRITE_XMP_KEY = "writeXMP";
    private static final String ALWAYS_ALLOW_WRITE_XMP_KEY = "allwaysAllowWriteXMP";

    private static final String USE_RELATIVE_PATHS_KEY = "useRelativePaths";
    private static final String OPEN_AFTER_EXPORT_KEY = "openAfterExport";
    private static final String APPLICATION_ID_KEY = "applicationID";

    /**
     * Package-visible so the dialog and the worker log through it too.
     */
    static Logger LOG = LoggerFactory.getLogger(ExportFcpXmlAction.class);

    @Inject
    private DescriptiveMetadataStore presetStore;

    @Inject
    private IndexControl mediaManager;

    @Inject
    private SelectionModel<RegularFile> selectionProvider;

    /**
     * The error reporter used for showing error messages back to the user.
     */
    @Inject
    SwingApplication errorReporter;

    @Inject
    ExtractionTask exporter;

    @Inject
    ClipExporter exportJob;

    @Inject
    private CustomConfigLoader preferences;

    @Inject
    List<EditingApplication> exportServices;

    /**
     * When true, the export goes to a new temporary directory without a file chooser, relative
     * paths are forced off, only defaultService is offered and the result is always opened.
     */
    @Inject
    boolean tempFileMode;

    @Inject
    EditingApplication defaultService;

    /**
     * Set from the stored settings or from the warning's do-not-ask-again choice; while true,
     * ticking the XMP checkbox skips the warning.
     */
    boolean alwaysAllowWriteXmp = false;

    /**
     * Mirrors the dialog's open-after-export checkbox; the worker reads it after a successful
     * export.
     */
    boolean openAfterExport = false;

    /**
     * Application to open the result with; null means the desktop's default handler, and the
     * progress title then uses the DEFAULT key suffix.
     */
    EditingApplication selectedService = null;

    /**
     * Creates a new instance.
     *
     * @param name The action name.
     */
    @Inject
    public ExportFcpXmlAction(final String name) {
        super(name);
    }

    @Override
    public void actionPerformed(final ActionEvent ev) {
        Window parent = EventWindows.windowOf(ev);
        Sequence<RegularFile> selection = selectionProvider.selection();

        // The dialog takes its initial values from this store and writes its choices back into it.
        DataStore dialogStore = preferences.getSettings().namespace(DIALOG_ID);

        // The help button is only offered when the user guide link resource is non-empty; the same
        // link is passed to the dialog for opening.
        String link = Resources.findString("de.lanteno.mediatool.userGuide.sendToPremiere");
        ButtonType[] buttons = Strings.isNullOrEmpty(link)
                ? new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON}
                : new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.HELP_BUTTON};

        ClipOptions options = new ExportFcpXmlDialog(this,
            parent,
            Resources.getText("ExportFcpXmlDialog.Title"),
            Dialog.ModalityType.APPLICATION_MODAL,
            dialogStore,
            buttons,
            link,
            selection)
                .showForResult();

        // A null result is taken as cancellation, so nothing is exported.
        if (options == null) {
            return;
        }

        chooseFileAndExport(parent, selection, options);
    }

    private void chooseFileAndExport(final Window parent, final Sequence<RegularFile> selection,
        final ClipOptions options) {
        // Name priority: a non-empty specified bin name when that option is enabled, else the
        // common folder of several files, else the single file's name. Every non-word character of
        // a bin name becomes a space, e.g. "Day-1/B" gives "Day 1 B".
        String fileName;
        if ((options.getBinNameEnabled().get()) && !Strings.isNullOrEmpty(options.getBinName().get())) {
            fileName = options.getBinName().get().replaceAll("\\W", " ");
        } else if (selection.size() > 1) {
            fileName = FileUtils.commonPath(Lists.newArrayList(selection.iterator())).map(File::getName).orElse(
                DEFAULT_EXPORT_NAME);
        } else if (selection.size() == 1) {
            // One file gives its name without extension, e.g. "clip01.mov" gives "clip01".
            fileName = FileUtils.removeExtension(selection.first().getName());
        } else {
            // An empty selection gives no name, so the export is abandoned with only a warning.
            LOG.warn("No selection specified, cannot create output file for XML export.");
            return;
        }

        if (tempFileMode) {
            try {
                // Each run gets a fresh temporary directory, so the file name cannot clash with
                // earlier temporary exports.
                Path temp = Files.createTempDirectory("kyno");
                File file = new File(temp.toFile(), fileName + ".xml");

                // The export, or the error dialog below, is started later on the Swing event
                // thread.
                SwingUtilities.invokeLater(() -> runExport(parent, selection, options, file));
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> ErrorDialogs.showError(errorReporter, parent, e));
            }
        } else {
            // The chooser's result arrives asynchronously; runExport ignores a null file.
            FileDialogs.chooseFile(parent, "Export XML", fileName, "xml").thenAccept(
                (File file) -> runExport(parent, selection, options, file));
        }
    }

    private void runExport(final Window parent, final Sequence<RegularFile> selection, final ClipOptions options,
        final File file) {
        // A null file starts nothing.
        if (file == null) {
            return;
        }

        // The title text is looked up per application type, with the key suffix DEFAULT when no
        // service is selected.
        ProgressDialog progressMonitor =
                new ProgressDialog(parent,
                    Resources.formatText("ExportFcpXmlDialog.ProgressMonitor.Title",
                        Resources.getText("ExportFcpXmlDialog.ProgressMonitor.Title."
                                + (selectedService != null ? selectedService.getType() : "DEFAULT"))));
        // One progress step per selected item, matching the single step the progress listener
        // publishes for each processed item.
        progressMonitor.setMaximum(selection.size());
        progressMonitor.setText(Resources.getText("ExportFcpXmlDialog.ProgressMonitor.Labels.Exporting"));
        progressMonitor.show();

        new ExportWorker(this, file, options, selection, progressMonitor, parent).execute();
    }
}
