/*
 * Exports the selected media items as an ALE file. The action is enabled only while the selection
 * is non-empty. When triggered, it analyses the selected video clips asynchronously into
 * ClipFormats and shows the export dialog with that pending analysis. If the user confirms, it
 * asks for an output file named after the selection and hands the settings, file and selection to
 * an AleExportWorker that reports to a progress dialog. The worker reads this action's log,
 * exporter and exportJobFactory fields, so every export from one action goes through the same
 * exporter instance.
 */
package de.lanteno.mediatool.ale;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;
import de.lanteno.base.Holder;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.components.ale.AleExporter;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.ale.VideoFormat;
import de.lanteno.media.components.extraction.MetadataExtractionTaskBuilder;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AleExportAction extends SelectionBoundAction<ViewItem> {

    /**
     * Package-visible so AleExportWorker can log through it.
     */
    final Logger log = LoggerFactory.getLogger(getClass());

    private final SwingApplication sourceFactory;
    private final SelectionModel<ViewItem> selection;

    private final AleDialogFactory dialogFactory;

    /**
     * Shared with AleExportWorker, which sets its item and file right before each export.
     */
    final AleExporter exporter;

    /**
     * AleExportWorker builds the extraction task from this with the exporter.
     */
    final MetadataExtractionTaskBuilder exportJobFactory;

    @Inject
    public AleExportAction(SwingApplication sourceFactory,
                           SelectionModel<ViewItem> selection,
                           AleDialogFactory dialogFactory,
                           AleExporter exporter,
                           MetadataExtractionTaskBuilder exportJobFactory
    ) {
        super(
                Resources.formatText("Actions.Ellipsify", Resources.getText("Browser.Actions.Export.ALE")),
                selection,
                sourceFactory
        );
        this.sourceFactory = sourceFactory;
        this.selection = selection;
        this.dialogFactory = dialogFactory;
        this.exporter = exporter;
        this.exportJobFactory = exportJobFactory;
        // No selection event has fired yet, so the enabled state is set from the current selection
        // here.
        this.onSelectionChanged(null, this.selection.selection());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The window of the triggering event parents the error boxes, the file chooser and the
        // progress dialog.
        Window owner = EventWindows.windowOf(e);

        // The same sequence object feeds the analysis, the suggested file name and the export
        // itself.
        Sequence<ViewItem> source = selection.selection();

        // Lets the analysis error handler, which can run on another thread, reach the dialog. It
        // checks for null because the holder is filled only after showForResult returns.
        Holder<ExportAleDialog> dialogHolder = new Holder<>();

        // supplyAsync without an executor runs on the common ForkJoinPool. Items without details
        // or that are not video are skipped. Two items with equal details would make toMap throw
        // IllegalStateException, which ends up in the exceptionally handler.
        final CompletableFuture<Map<RegularFile, ClipFormat>> future =
                CompletableFuture.supplyAsync(() ->
                        StreamSupport.stream(source.spliterator(), false)
                                .filter(mi -> mi.getDetails() != null)
                                .filter(mi -> mi.getMediaType().isVideo())
                                .collect(
                                        Collectors.toMap(
                                                ViewItem::getDetails,
                                                mediaItem -> {
                                                    // The clip's width and height are compared with
                                                    // known resolutions. Example: a 720 by 486 clip
                                                    // becomes NTSC. Any size not listed becomes CUSTOM.
                                                    Resolution dimension =
                                                            Resolution.of(mediaItem.getWidth(),
                                                                    mediaItem.getHeight());
                                                    VideoFormat format;
                                                    if (Resolution.PAL_D1.equals(dimension)) {
                                                        format = VideoFormat.PAL;
                                                    } else if (Resolution.of(720, 486).equals(dimension)) {
                                                        format = VideoFormat.NTSC;
                                                    } else if (Resolution.HD_720.equals(dimension)) {
                                                        format = VideoFormat.HD720;
                                                    } else if (Resolution.FULL_HD.equals(dimension)) {
                                                        format = VideoFormat.HD1080;
                                                    } else {
                                                        format = VideoFormat.CUSTOM;
                                                    }

                                                    // Only the two interlaced field orders count as
                                                    // interlaced. Every other stream info is treated as
                                                    // progressive.
                                                    Set<ScanType> scanTypes = Sets.newHashSet(
                                                            ScanType.INTERLACED_TOP_FIELD_FIRST,
                                                            ScanType.INTERLACED_BOTTOM_FIELD_FIRST
                                                    );
                                                    boolean interlaced = scanTypes.contains(mediaItem.getStreamInfo());
                                                    // Example: a 25 fps interlaced clip gives PAL_I. A
                                                    // rate with no preset gives CUSTOM.
                                                    FrameRatePreset frameRate =
                                                            FrameRatePreset.fromRate(mediaItem.getInputInfo(), interlaced);

                                                    return new ClipFormat(format, frameRate);
                                                }
                                        )
                                )
                ).exceptionally(e1 -> {
                    // After logging, an open dialog is cancelled and an error box is shown. The
                    // handler returns null, so the future then completes normally with a null map.
                    log.error("Exception analysing selection for ALE export.", e1);
                    ExportAleDialog dialog = dialogHolder.get();
                    if (dialog != null && dialog.isShowing()) {
                        log.trace("Closing export dialog.");
                        dialog.cancel();
                    } else {
                        log.info("dialog not showing, could not close cancel.");
                    }

                    JOptionPane.showMessageDialog(
                            owner,
                            Resources.getText("ExportALEDialog.Error.Analysis"),
                            Resources.getText("ExportALEDialog.Error.Title"),
                            0
                    );

                    return null;
                });

        // The factory supplies the environment. The last create() is inherited from the builder's
        // superclass and returns the dialog.
        ExportAleDialog dialog = dialogFactory
                .create()
                .setFormatter(sourceFactory)
                .setWindow(owner)
                .setAnalysis(future).create();
        ExportSettings storedSettings = dialog.showForResult();
        dialogHolder.setValue(dialog);
        if (storedSettings == null) {
            // aborted
            return;
        }

        RegularFile clipToExport;

        // The first item's details name the file for a single selection. For several items, its
        // parent is the fallback name.
        clipToExport = source.first().getDetails();

        // One item: its file name passed through FileUtils.removeExtension. Several items: the
        // name of the common path of all their details, or of the first clip's parent when there
        // is no common path.
        String initialFile = source.size() == 1
                             ? FileUtils.removeExtension(clipToExport.getName())
                             : FileUtils.commonPath(Lists.newArrayList(Iterables.<ViewItem, IoSource>transform(source, ViewItem::getDetails)))
                                         .orElseGet(() -> FileUtils.fromResource(clipToExport.getParent())).getName();


        final String title = Resources.getText("ExportALEDialog.FileDialog.Title");
        // Any exceptional completion of the chooser future, including cancellation, becomes a null
        // file.
        CompletableFuture<File> outputFileFuture =
                FileDialogs.chooseFile(owner, title, initialFile, "ALE").exceptionally(cancelled -> null);

        // A null file from the save dialog (also a cancelled one) is ignored in exportAle. The handler below catches
        // failures of the dialog future and of exportAle alike.
        outputFileFuture.thenAccept(
                outputFile -> exportAle(owner, source, outputFile, storedSettings)
        ).exceptionally(e2 -> {
            // Only failures raised while exportAle sets up the progress dialog and starts the
            // worker reach this handler. execute() returns at once, so errors inside the export
            // are reported by the worker's done().
            log.error("Exception exporting ALE.", e2);

            JOptionPane.showMessageDialog(
                    owner,
                    Resources.getText("ExportALEDialog.Error.Export"),
                    Resources.getText("ExportALEDialog.Error.Title"),
                    0
            );

            return null;
        });
    }

    private void exportAle(@Nullable Window owner,
                           @Nonnull Sequence<ViewItem> source,
                           @Nullable File outputFile,
                           @Nonnull ExportSettings storedSettings) {
        // A null file means no file was chosen, so nothing is exported.
        if (outputFile == null) {
            return;
        }

        ProgressDialog monitor = new ProgressDialog(
                owner,
                Resources.getText("ExportALEDialog.ProgressMonitor.Title")
        );

        // The maximum is one step per selected item, matching the single increment
        // AleExportListener makes per processed file. With an empty selection the maximum is left
        // unset.
        if (source.size() > 0) {
            monitor.setMaximum(source.size());
        } else {
            log.warn("Selection is empty, setting monitor to indeterminate to avoid exception");
        }

        monitor.setText(Resources.getText("ExportALEDialog.ProgressMonitor.Labels.Exporting"));
        // The monitor is shown before the worker starts, so the listener and done() always find it
        // open.
        monitor.show();


        new AleExportWorker(this, storedSettings, outputFile, source, monitor, owner).execute();
    }

    @Override
    public void onSelectionChanged(Sequence<ViewItem> previous, Sequence<ViewItem> selection) {
        updateEnabled(selection);
    }

    private void updateEnabled(Sequence selection) {
        // Enabled exactly when the selection has at least one item.
        setEnabled(!selection.isEmpty());
    }

    @Override
    public void changed(Object previous, Object selection) {
        // The untyped callback is cast to the typed handler so both paths share one update.
        onSelectionChanged((Sequence) previous, (Sequence) selection);
    }
}
