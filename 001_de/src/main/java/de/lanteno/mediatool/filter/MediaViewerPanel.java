/*
 * A metadata panel for one image source. The left side holds a preview VideoPanel above an area
 * for technical content. The summary lists the file name, size and dates, and adds format,
 * dimensions, pixel format and TIFF and EXIF camera rows when technical metadata is present.
 * getTitle, callable once, starts a PreviewImageWorker when thumbnails are supported; that worker
 * shows the preview and queues a FullImageWorker on the shared executor. Both workers read the
 * package fields previewPanel, previewSize and disposed, which dispose sets before it tears the
 * panel down. Shared mouse and popup listeners return keyboard focus to the viewer.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Disposables;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.metadata2.ExifData;
import de.lanteno.media.av.metadata2.TiffData;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.controls.LutController;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaViewerPanel extends MetadataPanel<StreamPair> {

    /**
     * Package-visible; PreviewImageWorker and FullImageWorker also log through it.
     */
    final static Logger log2 = LoggerFactory.getLogger(MediaViewerPanel.class);
    /**
     * Static, so every viewer shares the same two daemon threads. Full-image decodes beyond two
     * wait in the pool's queue. Preview workers run on SwingWorker's own executor instead.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(2,
        new DaemonThreadFactory());

    /**
     * Null until saveMetadata builds it and null again after dispose. The workers check it before
     * touching the panel and release their frame when it is null.
     */
    VideoPanel previewPanel;
    /**
     * Passed to the thumbnail lookup as the width and height bound, with BOXFIT_KEEP_ASPECT_RATIO.
     */
    final Dimension previewSize = new Dimension(512, 512);
    private final PresetManager metaLoader;
    private final EditingAppProvider serviceLocator;

    final LutManager imageSource;
    final LutMenuFactory viewerSettings;

    /**
     * Set by getTitle so the image loading starts at most once per panel.
     */
    private boolean initialized2;
    /**
     * Volatile because dispose writes it while worker threads and the delayed timer read it.
     */
    volatile boolean disposed;

    private ItemContextMenu detailsPanel;
    LutController loadTask;

    /**
     * One listener instance goes on the tab pane, the left panel and the preview panel, so a press
     * on any of them focuses this viewer.
     */
    MouseAdapter mouseListener = new ViewerMouseListener(this);
    /**
     * Handed to the settings button's popup so focus comes back here when the popup closes.
     */
    PopupMenuListener popupListener = new PopupFocusListener(this);

    public MediaViewerPanel(SwingApplication application,
        AppStore appStore,
        PlaybackChecker playbackChecker,
        IndexControl indexControl,
        SchedulerService schedulerService,
        EventBus fileListener,
        MediaMetadataCache metadataCache,
        DescriptiveMetadataStore metadataService,
        CustomConfigLoader configReader,
        PresetManager metadataLoader,
        EditingAppProvider externalAppProvider,
        LutManager imageSource,
        LutMenuFactory imageSettings,
        ViewItem metadataSource) {

        super(application, appStore, playbackChecker, indexControl, schedulerService, fileListener,
            metadataCache, metadataService, configReader, metadataSource);

        this.metaLoader = metadataLoader;
        this.serviceLocator = externalAppProvider;
        this.imageSource = imageSource;
        this.viewerSettings = imageSettings;

        // The panel is its own source wrapper through wrapMetadataSource, which MetadataPanel calls
        // while it is built and which returns the source unchanged.
        super.buildLayout(this);
    }

    public void getTitle() {
        // A second call throws IllegalStateException.
        Preconditions.checkState(!initialized2, "Viewer already initialized");
        initialized2 = true;

        // When the source does not support thumbnails, no workers start and the preview panel, if
        // built, is given a null frame.
        if (mediaProvider.supportsThumbnails((IoSource) super.metadataSource)) {
            new PreviewImageWorker(this).execute();
        }
        else {
            if (previewPanel != null) {
                previewPanel.showFrame(null);
            }
        }
    }

    @Override
    protected void addTabs(JTabbedPane tabPane) {
        super.addTabs(tabPane);

        // Clicks on the tab strip also pull focus to the viewer.
        tabPane.addMouseListener(mouseListener);
    }

    /**
     * Builds the left side: the preview panel grows and pushes to fill the space, with the
     * technical content panel below it. It also sets the inherited technicalContent field to that
     * lower panel. createLeftComponent returns this result.
     */
    protected final JPanel saveMetadata() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("insets 0 0 10 0, fillx, wrap 1"));

        previewPanel = new VideoPanel(this);
        previewPanel.addMouseListener(mouseListener);
        panel.add(previewPanel, "grow, push");

        super.technicalContent = new JPanel(new MigLayout("insets 0, fillx"));
        panel.add(super.technicalContent, "gaptop 10, growx");

        panel.addMouseListener(mouseListener);
        return panel;
    }

    public ItemContextMenu restoreFocus() {
        // Created on the first call and reused afterwards, so the show-in-Finder and settings
        // buttons in the summary come from the same ItemContextMenu.
        if (detailsPanel == null) {
            detailsPanel = new ItemContextMenu(super.context, null, this, actionFactory, metaLoader,
                configuration, serviceLocator);
        }
        return detailsPanel;
    }

    @Override
    public void dispose() {
        // Set before anything else, so workers still running see the viewer as disposed before the
        // panel is removed.
        disposed = true;
        if (loadTask != null) {
            loadTask.unsubscribe();
        }
        super.dispose();
        log2.debug("Disposing {}", this);

        // Nulling the field after disposal makes late worker callbacks release their frames rather
        // than show them.
        Disposables.disposeQuietly(previewPanel);
        previewPanel = null;
        super.removeAll();
    }

    @Override
    protected final Component createTechnicalSummary() {
        log2.trace("buildOverviewTechnicalMetaDataPanel, {}", super.technicalMetadata);

        // Columns: labels, at least LayoutConstants.spanWidth(2) wide; values, which grow; and a
        // last column for the settings button. Insets and gaps come from LayoutConstants.
        JPanel panel = new JPanel(new MigLayout("fillx, insets " + LayoutConstants.MEDIUM_GAP + " "
            + LayoutConstants.ICON_GAP + " " + LayoutConstants.MEDIUM_GAP + " "
            + LayoutConstants.ICON_GAP + ", gap " + LayoutConstants.ROW_GAP + " "
            + LayoutConstants.GAP_Y,
            "[" + LayoutConstants.spanWidth(2) + ":][grow][]",
            LayoutConstants.MEDIUM_GAP + 5 + "[]" + (LayoutConstants.GAP_Y - 1) + "[]"
                + LayoutConstants.GAP_Y));

        // Any exception while reading metadata is logged, and the panel is still returned with
        // whatever rows were added before the failure.
        try {
            CC ccGrowX = new CC().growX();
            CC ccWrap = new CC().wrap();
            CC ccWrapSpanX2 = new CC().wrap().span(2);

            // first column, file
            panel.add(UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.File")),
                UI.rightAlignConstraints());
            // An inner panel keeps the file name and the show-in-Finder button together in the
            // growing value column.
            JPanel p = new JPanel(new MigLayout("insets 0, gap 5"));

            File file = FileUtils.fromContent((IoSource) super.metadataSource);
            // Only the file name is shown; the absolute path appears as the tooltip.
            final JComponent fileComponent = new SelectableLabel(file.getName());
            fileComponent.setToolTipText(file.getAbsolutePath());
            p.add(fileComponent, "gaptop 1, gapbottom 1");
            p.add(restoreFocus().createShowInFinderButton());
            panel.add(p, ccGrowX);

            p = new JPanel(new MigLayout("insets 0"));
            p.add(restoreFocus().createSettingsButton(popupListener));
            // The settings button spans the first two rows in the last column, top-aligned, and
            // ends the first row.
            panel.add(p, "spany 2, ay top, y " + LayoutConstants.MEDIUM_GAP + ", wrap");

            panel.add(UI.createFieldLabel(Resources.getText(
                "ImageMetaDataPanel.Labels.FileSize")), UI.rightAlignConstraints());
            long fileSize = super.metadataSource.getSize();
            // ByteUnit.forBytes chooses the unit from the size, which is then formatted with two
            // decimals and followed by the exact byte count in parentheses.
            panel.add(new SelectableLabel(ByteUnit.forBytes(fileSize).format(fileSize, 2)
                                          + " (" + String.valueOf(fileSize) + " bytes)"),
                ccWrap);

            panel.add(UI.createFieldLabel(Resources.getText(
                "ImageMetaDataPanel.Labels.LastModifiedTimestamp")),
                UI.rightAlignConstraints());
            Date lastModifiedDate = super.metadataSource.getLastModified();
            String lastModifiedText = "--";
            // A value equal to FileAttributes2.MIN_TIME is shown as -- rather than formatted.
            if (!FileAttributes2.MIN_TIME.equals(lastModifiedDate)) {
                lastModifiedText = dateFormatter.format(lastModifiedDate.toInstant());
            }
            panel.add(new SelectableLabel(lastModifiedText), ccWrapSpanX2);

            panel.add(UI.createFieldLabel(Resources.getText(
                "ImageMetaDataPanel.Labels.CreatedTimestamp")), UI.rightAlignConstraints());
            // The creation time is read through the FileAttributes2 adapter and gets the same
            // MIN_TIME check as the modification time.
            Date createdDate = super.metadataSource.adaptTo(FileAttributes2.class).getCreationTime().getValue();
            String createdText = "--";
            if (!FileAttributes2.MIN_TIME.equals(createdDate)) {
                createdText = dateFormatter.format(createdDate.toInstant());
            }
            panel.add(new SelectableLabel(createdText), ccWrapSpanX2);

            final ContentType2 fileType = super.metadataSource.getContentType();

            // Without technical metadata only a file type row follows. With it come format,
            // dimensions, an optional pixel format and the camera rows.
            if (super.technicalMetadata != null) {

                panel.add(UI.createFieldLabel(Resources.getText(
                    "ImageMetaDataPanel.Labels.Format")), UI.rightAlignConstraints());
                panel.add(new SelectableLabel(fileType.getName()), ccWrapSpanX2);

                panel.add(UI.createFieldLabel(Resources.getText(
                    "ImageMetaDataPanel.Labels.Size")), UI.rightAlignConstraints());
                // Width and height come from the display size of the pair's first stream, for
                // example 6000 x 4000.
                panel.add(new SelectableLabel(String.format("%d x %d",
                    super.technicalMetadata.getFirst().getDisplayWidth(),
                    super.technicalMetadata.getFirst().getDisplayHeight())),
                    ccWrapSpanX2);
                PixelFormat pixelFormat = super.technicalMetadata.getFirst().getPixelFormat();
                if (pixelFormat != null) {
                    panel.add(UI.createFieldLabel(Resources.getText(
                        "ImageMetaDataPanel.Labels.PixelFormat")),
                        UI.rightAlignConstraints());
                    panel.add(new SelectableLabel(pixelFormat.name()), ccWrapSpanX2);
                }

                // Either wrapper may be null. Each group of rows is added only when its wrapper
                // exists, and each row only when its value is non-null.
                ExifData meta2 = super.technicalMetadata.unwrap(
                    ExifData.class);
                TiffData meta = super.technicalMetadata.unwrap(TiffData.class);

                if (meta != null) {
                    String make = meta.getMake();
                    if (make != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.Make")),
                            UI.rightAlignConstraints());
                        panel.add(new SelectableLabel(make), ccWrapSpanX2);
                    }

                    String model = meta.getModel();
                    if (model != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.Model")),
                            UI.rightAlignConstraints());
                        if (make != null) {
                            // When a make is present, the model text is passed through
                            // LineSeparators.remove with the make and then trimmed before display.
                            model = LineSeparators.remove(model, make).trim();
                        }

                        panel.add(new SelectableLabel(model), ccWrapSpanX2);
                    }
                }

                if (meta2 != null) {

                    if (meta2.getLenseModel() != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.Lense")),
                            UI.rightAlignConstraints());
                        panel.add(new SelectableLabel(String.valueOf(meta2.getLenseModel())), ccWrapSpanX2);
                    }

                    if (meta2.getFocalLength() != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.FocalLength")),
                            UI.rightAlignConstraints());
                        panel.add(new SelectableLabel(meta2.getFocalLength() + " mm"), ccWrapSpanX2);
                    }
                    if (meta2.getFNumber() != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.Aperture")),
                            UI.rightAlignConstraints());
                        // Keeps at most one decimal, rounding half up: an f-number of 4.0 shows as
                        // f/4 and 1.75 as f/1.8.
                        DecimalFormat f1 = new DecimalFormat("#.#");
                        f1.setRoundingMode(RoundingMode.HALF_UP);
                        panel.add(new SelectableLabel("f/" + f1.format(meta2.getFNumber())), ccWrapSpanX2);
                    }
                    if (meta2.getExposureTime() != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.ExposureTime")),
                            UI.rightAlignConstraints());
                        // The exposure time is converted to a double and rendered by
                        // MediaFormats.formatFraction.
                        panel.add(new SelectableLabel(
                            MediaFormats.formatFraction(meta2.getExposureTime().doubleValue())), ccWrapSpanX2);
                    }
                    if (meta2.getPhotographicSensitivity() != null) {
                        panel.add(
                            UI.createFieldLabel(Resources.getText("ImageMetaDataPanel.Labels.ISO")),
                            UI.rightAlignConstraints());
                        // Only the first entry of the sensitivity array is shown.
                        panel.add(new SelectableLabel(String.valueOf(meta2.getPhotographicSensitivity()[0])), ccWrapSpanX2);
                    }
                }
            }
            else {
                // The fallback row when no technical metadata was loaded.
                panel.add(UI.createFieldLabel(Resources.getText("File.FileType")),
                    UI.rightAlignConstraints());
                panel.add(new SelectableLabel(fileType.getName()), ccWrapSpanX2);
            }
        }
        catch (Exception e) {
            log2.error("Error building overview panel for " + super.metadataSource, e);
        }
        return panel;
    }

    @Override
    public RegularFile wrapMetadataSource(RegularFile metadataSource) {
        return metadataSource;
    }

    @Override
    protected Component createLeftComponent() {
        return saveMetadata();
    }
}
