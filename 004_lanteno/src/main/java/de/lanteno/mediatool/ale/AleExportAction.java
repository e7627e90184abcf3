package de.lanteno.mediatool.ale;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.app.actions.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.actions.MediaSelection;
import de.lanteno.base.Holder;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.components.ale.AleExporter;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.ale.VideoFormat;
import de.lanteno.media.components.processing.TaskBuilderFactory;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.filter.BrowserItem;
import de.lanteno.mediatool.filter.BrowserItems;
import de.lanteno.content.RegularFile;
import de.lanteno.model.index.IndexStore;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.concurrent.AsyncRunner;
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

/**
 * Exports the selected browser items as ALE. It analyses clip formats in the background, shows the
 * settings dialog, asks for an output file and starts an AleExportWorker.
 */
public class AleExportAction extends BaseAction {

    final Logger log = LoggerFactory.getLogger(getClass());

    private final SwingApplication sourceFactory;
    private final ActionDataSource<BrowserItem> selection;

    private final AleDialogFactory dialogFactory;

    final AleExporter exporter;

    final TaskBuilderFactory exportJobFactory;

    @Inject
    public AleExportAction(SwingApplication sourceFactory,
                           ActionDataSource<BrowserItem> selection,
                           AleDialogFactory dialogFactory,
                           AleExporter exporter,
                           TaskBuilderFactory exportJobFactory
    ) {
        super(
                Resources.formatText("Actions.Ellipsify", Resources.getString("Browser.Actions.Export.ALE")),
                selection,
                sourceFactory
        );
        this.sourceFactory = sourceFactory;
        this.selection = selection;
        this.dialogFactory = dialogFactory;
        this.exporter = exporter;
        this.exportJobFactory = exportJobFactory;
        // Sets the initial enabled state from the current selection.
        this.selectionChanged(null, this.selection.selection());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = EventWindows.getWindow(e);

        MediaSelection<BrowserItem> source = (MediaSelection) selection.selection();

        // Stays empty until showDialog returns, so the analysis failure handler has to allow for a
        // null dialog.
        Holder<ExportAleDialog> dialogHolder = new Holder<>();

        // Only entries that have a media item and a video media type are analysed.
        // Collectors.toMap throws IllegalStateException if the same media item appears twice, and
        // that ends in the failure handler below.
        final CompletableFuture<Map<RegularFile, ClipFormat>> future =
                AsyncRunner.supplyAsync(() ->
                        StreamSupport.stream(source.spliterator(), false)
                                .filter(mi -> mi.getMediaItem() != null)
                                .filter(mi -> mi.getMediaType().isVideo())
                                .collect(
                                        Collectors.toMap(
                                                BrowserItem::getMediaItem,
                                                mediaItem -> {
                                                    ImageSize dimension =
                                                            ImageSize.of(mediaItem.getWidth(),
                                                                    mediaItem.getHeight());
                                                    VideoFormat format;
                                                    // The format is chosen by exact frame size. 720x486
                                                    // is compared directly, and any size not listed here
                                                    // maps to CUSTOM.
                                                    if (ImageSize.PAL.equals(dimension)) {
                                                        format = VideoFormat.PAL;
                                                    } else if (ImageSize.of(720, 486).equals(dimension)) {
                                                        format = VideoFormat.NTSC;
                                                    } else if (ImageSize.HD720.equals(dimension)) {
                                                        format = VideoFormat.HD720;
                                                    } else if (ImageSize.HD1080.equals(dimension)) {
                                                        format = VideoFormat.HD1080;
                                                    } else {
                                                        format = VideoFormat.CUSTOM;
                                                    }

                                                    // Either field order counts as interlaced; every
                                                    // other scan type counts as progressive.
                                                    Set<ScanType> scanTypes = Sets.newHashSet(
                                                            ScanType.INTERLACED_TOP_FIELD_FIRST,
                                                            ScanType.INTERLACED_BOTTOM_FIELD_FIRST
                                                    );
                                                    boolean interlaced = scanTypes.contains(mediaItem.getScanType());
                                                    FrameRatePreset frameRate =
                                                            FrameRatePreset.fromRate(mediaItem.getFrameRate(), interlaced);

                                                    return new ClipFormat(format, frameRate);
                                                }
                                        )
                                )
                ).exceptionally(e1 -> {
                    // After this handler the future completes with null, so on failure the dialog
                    // receives a null map instead of an exception.
                    log.error("Exception analysing selection for ALE export.", e1);
                    ExportAleDialog dialog = dialogHolder.get();
                    if (dialog != null && dialog.isShowing()) {
                        log.trace("Closing export dialog.");
                        dialog.close();
                    } else {
                        log.info("dialog not showing, could not close cancel.");
                    }

                    JOptionPane.showMessageDialog(
                            owner,
                            Resources.getString("ExportALEDialog.Error.Analysis"),
                            Resources.getString("ExportALEDialog.Error.Title"),
                            0
                    );

                    return null;
                });

        ExportAleDialog dialog = dialogFactory
                .create()
                .setFormatter(sourceFactory)
                .setWindow(owner)
                .setAnalysis(future).showDialog();
        dialogHolder.set(dialog);
        // A null result means the dialog was cancelled, and nothing is exported.
        ExportSettings storedSettings = dialog.getResult();
        if (storedSettings == null) {
            // aborted
            return;
        }

        RegularFile clipToExport;

        // The action is disabled for an empty selection, so getFirst has an entry to return here.
        clipToExport = ((BrowserItem) source.getFirst()).getMediaItem();

        // A single item proposes its base name. Several items propose the name of their common
        // directory, or of the first clip's location when they have none in common.
        String initialFile = source.size() == 1
                             ? IndexStore.baseName(clipToExport.getPath())
                             : IndexStore.commonDirectory(Lists.newArrayList(BrowserItems.files(source)))
                                         .orElseGet(() -> IndexStore.toFile(clipToExport.getLocation())).getName();


        final String title = Resources.getString("ExportALEDialog.FileDialog.Title");
        CompletableFuture<File> outputFileFuture =
                FileDialogs.showSaveDialog(owner, title, initialFile, "ALE");

        // A null file from the save dialog is ignored in exportAle. The handler below catches
        // failures of the dialog future and of exportAle alike.
        outputFileFuture.thenAccept(
                outputFile -> exportAle(owner, source, outputFile, storedSettings)
        ).exceptionally(e2 -> {
            log.error("Exception exporting ALE.", e2);

            JOptionPane.showMessageDialog(
                    owner,
                    Resources.getString("ExportALEDialog.Error.Export"),
                    Resources.getString("ExportALEDialog.Error.Title"),
                    0
            );

            return null;
        });
    }

    private void exportAle(@Nullable Window owner,
                           @Nonnull MediaSelection<BrowserItem> source,
                           @Nullable File outputFile,
                           @Nonnull ExportSettings storedSettings) {
        if (outputFile == null) {
            return;
        }

        ProgressDialog monitor = new ProgressDialog(
                owner,
                Resources.getString("ExportALEDialog.ProgressMonitor.Title")
        );

        if (source.size() > 0) {
            monitor.setMaximum(source.size());
        } else {
            log.warn("Selection is empty, setting monitor to indeterminate to avoid exception");
        }

        monitor.setNote(Resources.getString("ExportALEDialog.ProgressMonitor.Labels.Exporting"));
        monitor.start();


        new AleExportWorker(this, storedSettings, outputFile, source, monitor, owner).execute();
    }

    @Override
    public void selectionChanged(MediaSelection previous, MediaSelection selection) {
        updateEnabled(selection);
    }

    /**
     * Disabled whenever the selection is empty.
     */
    private void updateEnabled(MediaSelection selection) {
        setEnabled(!selection.isEmpty());
    }

    @Override
    public void changed(Object previous, Object selection) {
        selectionChanged((MediaSelection) previous, (MediaSelection) selection);
    }
}
