/*
 * Shows one image file in two parts: a left preview panel whose scaled image loads in the
 * background, and a technical header. The header lists file name, size and timestamps, plus
 * format, dimensions, pixel format, camera and lens values when technical data exist. The
 * constructor stores its collaborators and then builds the UI through buildUI; initialize may be
 * called only once and starts the preview load; dispose tears the viewer down. PreviewImageWorker
 * reads the preview, previewSize and metaData fields and hands each finished image to a save task
 * on EXECUTOR. Mouse presses on the preview or tabs, and closing the options popup, return
 * keyboard focus here.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.app.context.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.events.EventBus;
import de.lanteno.base.Disposer;
import de.lanteno.base.LineSeparators;
import de.lanteno.diagnostics.Diagnostics;
import de.lanteno.storage.BasicAttributes;
import de.lanteno.storage.ByteSize;
import de.lanteno.storage.Content;
import de.lanteno.storage.Digest;
import de.lanteno.content.FsNode;

import de.lanteno.content.RegularFile;
import de.lanteno.storage.filevolume.FileVolumes;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.metadata.TechnicalData;
import de.lanteno.media.av.metadata.camera.LensInfo;
import de.lanteno.media.av.metadata.camera.MakeModelInfo;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.cache.ExposureFormatter;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.model.ComponentModel;
import de.lanteno.media.components.media.MediaFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.plugins.PluginContext;
import de.lanteno.mediatool.playback.Previewer;
import de.lanteno.mediatool.services.ItemServices;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.ui.events.EventPublisher;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ValueLabel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewer extends MetaDataPanel<TechnicalData> {

    /**
     * Shared with PreviewImageWorker, which logs through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(ImageViewer.class);

    /*
     * Runs background tasks for loaded preview images.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ImageLoaderThreadFactory());

    /**
     * One listener instance, reused on the tab pane, the preview and its wrapper panel.
     */
    final MouseAdapter clickListener = new FocusOnClickListener(this);
    /**
     * Passed to the settings button's popup so that focus comes back after the menu closes.
     */
    final PopupMenuListener popupListener = new FocusOnPopupHideListener(this);
    final ComponentModel componentModel;
    final PluginContext pluginContext;
    ImagePreview preview;
    /**
     * Bounding box in pixels that PreviewImageWorker requests from createPreview.
     */
    final Dimension previewSize = new Dimension(512, 512);
    /**
     * Stopped in dispose when set.
     */
    Previewer overlay;
    /**
     * Set first in dispose; it is volatile so the write is visible to threads other than the one
     * that disposes.
     */
    volatile boolean disposed;
    private final MediaFactory thumbnailLoader;
    private final ItemServices services;
    private final MenuContext resourceCache;
    private final PathBuilder serviceRegistry2;
    private final EventPublisher settings;
    /**
     * Guards initialize against a second call.
     */
    private boolean initialized;
    /**
     * Created lazily by getFileMenuBuilder and reused afterwards.
     */
    private FileMenuBuilder metaDataPanel;

    public ImageViewer(SwingApplication app,
                       AppContext appContext,
                       PlaybackChecker playbackChecker,
                       ProviderRegistry providerRegistry,
                       Scheduler scheduler,
                       EventBus eventBus,
                       MetadataCache metaMetadataCache,
                       MediaItemService mediaSessions,
                       ApplicationContext applicationContext,
                       MediaFactory mediaFactory,
                       ItemServices services,
                       ComponentModel componentModel,
                       PluginContext pluginContext,
                       BrowseItem mediaItem,
                       MenuContext resourceCache,
                       PathBuilder serviceRegistry,
                       EventPublisher settings) {
        super(app, appContext, playbackChecker, providerRegistry, scheduler, eventBus, metaMetadataCache, mediaSessions, applicationContext, mediaItem);
        this.thumbnailLoader = mediaFactory;
        this.services = services;
        this.componentModel = componentModel;
        this.pluginContext = pluginContext;
        this.resourceCache = resourceCache;
        this.serviceRegistry2 = serviceRegistry;
        this.settings = settings;
        // Runs only after every field above is assigned, so any overridden hook reached from
        // buildUI, such as getFileMenuBuilder, finds its collaborators already set.
        super.buildUI(this);
    }

    public void initialize() {
        // A second call throws IllegalStateException with this message before any work is
        // repeated.
        Preconditions.checkState(!initialized, "Viewer already initialized");
        initialized = true;
        boolean showThumbnail = false;
        try {
            // Only an IOException is caught: it is logged, showThumbnail stays false, and the
            // preview is cleared below.
            showThumbnail = mediaFactory.supportsThumbnails((Content) metaData);
        } catch (IOException e) {
            LOG.error("Error checking thumbnail support of {}", Diagnostics.describe((Object) metaData), e);
        }
        if (showThumbnail) {
            // Loading runs off the event thread; PreviewImageWorker.done later installs the image,
            // or releases it if the viewer was disposed in the meantime.
            new PreviewImageWorker(this).execute();
        } else if (preview != null) {
            // Without thumbnail support, any image in an already built preview is cleared; before
            // the preview panel exists there is nothing to clear.
            preview.setImage(null);
        }

    }

    @Override
    protected void addTabs(JTabbedPane tabbedPane) {
        super.addTabs(tabbedPane);
        // Clicks on the tab strip pull keyboard focus back to the viewer.
        tabbedPane.addMouseListener(clickListener);
    }

    protected final JPanel createPreviewPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("insets 0, fillx, wrap 1"));
        // Assigns the preview field that initialize, dispose and PreviewImageWorker read.
        preview = new ImagePreview(this);
        preview.setBackground(Theme.DARK_30);
        preview.addMouseListener(clickListener);
        panel.add(preview, "grow, push");
        // Fills the inherited technicalHeaderPanel field, with a minimum width of 545, a minimum
        // height of 235 and a bottom inset of Spacing.PAD.
        technicalHeaderPanel = new JPanel(new MigLayout("insets 0 0 " + Spacing.PAD + " 0, wmin 545, hmin 235, fill, top left, aligny top"));
        panel.add(technicalHeaderPanel, "growx");
        // The listener is added to the wrapper as well, so presses outside the preview also return
        // focus.
        panel.addMouseListener(clickListener);
        return panel;
    }

    public FileMenuBuilder getFileMenuBuilder() {
        // The builder is created on first use only, so both buttons in createTechnicalHeader come
        // from the same instance.
        if (metaDataPanel == null) {
            metaDataPanel = new FileMenuBuilder(mediaItem, null, this, actionFactory, mediaSessions, thumbnailLoader, hostSystem, services, metaDataWriter, resourceCache, mediaFactory, pluginContext, serviceRegistry2, settings);
        }
        return metaDataPanel;
    }

    @Override
    public void dispose() {
        // Set before any teardown step runs.
        disposed = true;
        if (overlay != null) {
            // Overlay playback is stopped before the superclass tears down the rest.
            overlay.stop();
        }
        super.dispose();
        LOG.debug("Disposing {}", this);
        Disposer.dispose(preview);
        // PreviewImageWorker.done checks for null and then releases its buffer instead of showing
        // it, which covers a load that finishes after disposal.
        preview = null;
        // Drops every child component from this panel.
        this.removeAll();
    }

    /**
     * Creates the overview panel with file and technical metadata.
     *
     * @return the detailed panel
     */
    @Override
    protected final Component createTechnicalHeader() {
        LOG.trace("buildOverviewTechnicalMetaDataPanel, {}", technicalData);

        // Label/value grid: column one holds labels at least Spacing.columnWidth(2) wide, column
        // two grows with the values, and column three holds the options button.
        JPanel panel = new JPanel(new MigLayout("fillx, insets " + Spacing.PAD + " " + Spacing.INSET + " " + Spacing.PAD + " " + Spacing.INSET + ", gap " + Spacing.GAP + " " + Spacing.ROW_GAP,
                "[" + Spacing.columnWidth(2) + ":][grow][]", Spacing.PAD + 5 + "[]" + (Spacing.ROW_GAP - 1) + "[]" + Spacing.ROW_GAP));


        // Every row below is built inside one try: any exception is logged and the panel is
        // returned with the rows added so far.
        try {
            // wrapWidth grows the cell horizontally, wrap ends the row, and spanWrap covers the
            // value and options columns before ending the row.
            CC wrapWidth = new CC().growX();
            CC wrap = new CC().wrap();
            CC spanWrap = new CC().wrap().span(2);

            JLabel fileNameLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.File"));

            panel.add(fileNameLabel, UI.labelConstraints());

            JPanel labelAndShowInFinder = new JPanel(new MigLayout("insets 0, gap 5"));

            // metaData is cast to FsNode here and to Content in initialize. A failed cast here is
            // logged by the catch below.
            File file = FileVolumes.toFile(((FsNode) metaData));

            // Shows only the file name; the full absolute path is available as a tooltip.
            JComponent fileNameValue = new ValueLabel(file.getName());
            fileNameValue.setToolTipText(file.getAbsolutePath());
            labelAndShowInFinder.add(fileNameValue, "gaptop 1, gapbottom 1");
            JButton showInFinderButton = getFileMenuBuilder().createShowInFinderButton();
            labelAndShowInFinder.add(showInFinderButton);

            panel.add(labelAndShowInFinder, wrapWidth);

            JPanel fileOptionsPanelWrapper = new JPanel(new MigLayout("insets 0"));
            JButton imageOptionsButton = getFileMenuBuilder().createSettingsButton(popupListener);
            fileOptionsPanelWrapper.add(imageOptionsButton);
            // Spans two rows and is pinned to the top at y = Spacing.PAD, so it sits beside the
            // file and size rows.
            panel.add(fileOptionsPanelWrapper, "spany 2, ay top, y " + Spacing.PAD + ", wrap");

            JLabel sizeLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.FileSize"));

            panel.add(sizeLabel, UI.labelConstraints());

            long size = metaData.getSize();
            // The size formatted by ByteSize, followed by the exact count; for example, a size of
            // 1536 ends with " (1536 bytes)".
            panel.add(new ValueLabel(ByteSize.ofBytes(size).format(size, 2) + " (" + String.valueOf(size) + " bytes)"), wrap);

            JLabel lastModifiedLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.LastModifiedTimestamp"));

            panel.add(lastModifiedLabel, UI.labelConstraints());

            Date lastModified = metaData.getLastModified();
            String value = "--";
            // A missing date, or one equal to UNDEFINED_TIME, is shown as "--".
            if (lastModified != null && !BasicAttributes.UNDEFINED_TIME.equals(lastModified.toInstant())) {
                value = dateFormat.format(lastModified.toInstant());
            }
            panel.add(new ValueLabel(value), spanWrap);

            JLabel createdTimestampLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.CreatedTimestamp"));

            panel.add(createdTimestampLabel, UI.labelConstraints());

            Instant creationTime = metaData.getMetaData(BasicAttributes.class).getCreationTime();
            value = "--";
            // Here only UNDEFINED_TIME is treated as unknown and shown as "--".
            if (!BasicAttributes.UNDEFINED_TIME.equals(creationTime)) {
                value = dateFormat.format(creationTime);
            }

            panel.add(new ValueLabel(value), spanWrap);

            Digest digest = metaData.getDigest();
            // With technical data the grid lists format, pixel size and optional camera and lens
            // rows; without it, only a file type row under a different label is shown.
            if (technicalData != null) {

                JLabel fileTypeLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Format"));

                panel.add(fileTypeLabel, UI.labelConstraints());
                panel.add(new ValueLabel(digest.getFormat()), spanWrap);

                JLabel sizeLabel2 = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Size"));

                panel.add(sizeLabel2, UI.labelConstraints());
                // Pixel dimensions, for example "6000 x 4000".
                panel.add(new ValueLabel(String.format("%d x %d", technicalData.getVideo().getWidth(), technicalData.getVideo().getHeight())), spanWrap);

                PixelFormat pixelFormat = technicalData.getVideo().getPixelFormat();

                // Each optional row below is added only when its value is non-null, so absent
                // camera or lens fields leave no empty rows.
                if (pixelFormat != null) {

                    JLabel pixelLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.PixelFormat"));

                    panel.add(pixelLabel, UI.labelConstraints());
                    panel.add(new ValueLabel(pixelFormat.name()), spanWrap);
                }

                LensInfo lens = technicalData.getInfo(LensInfo.class);
                MakeModelInfo cameraInfo = technicalData.getInfo(MakeModelInfo.class);

                if (cameraInfo != null) {
                    String make = cameraInfo.getMake();

                    if (make != null) {
                        JLabel makeLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Make"));
                        panel.add(makeLabel, UI.labelConstraints());
                        panel.add(new ValueLabel(make), spanWrap);
                    }

                    String model = cameraInfo.getModel();

                    if (model != null) {
                        JLabel modelLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Model"));
                        panel.add(modelLabel, UI.labelConstraints());
                        // The model is passed through stripPrefix against the make and then
                        // trimmed only when a make exists; otherwise it is shown raw.
                        panel.add(new ValueLabel(make != null ? LineSeparators.stripPrefix(model, make).trim() : model), spanWrap);
                    }
                }

                if (lens != null) {
                    if (lens.getLens() != null) {
                        JLabel lense = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Lense"));
                        panel.add(lense, UI.labelConstraints());
                        panel.add(new ValueLabel(String.valueOf(lens.getLens())), spanWrap);
                    }
                    if (lens.getFocalLength() != null) {
                        JLabel lenseFocalLength = UI.label(Resources.getText("ImageMetaDataPanel.Labels.FocalLength"));
                        panel.add(lenseFocalLength, UI.labelConstraints());
                        panel.add(new ValueLabel(lens.getFocalLength() + " mm"), spanWrap);
                    }
                    if (lens.getAperture() != null) {
                        JLabel lenseAperture = UI.label(Resources.getText("ImageMetaDataPanel.Labels.Aperture"));
                        panel.add(lenseAperture, UI.labelConstraints());
                        // format Double to f-Stop notation (half rounding up)
                        DecimalFormat df = new DecimalFormat("#.#");
                        df.setRoundingMode(RoundingMode.HALF_UP);
                        // HALF_UP with one optional decimal: 1.75 gives "f/1.8" and 4.0 gives
                        // "f/4".
                        panel.add(new ValueLabel("f/" + df.format(lens.getAperture())), spanWrap);
                    }
                    if (lens.getExposureTime() != null) {
                        JLabel exposureTimeLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.ExposureTime"));
                        panel.add(exposureTimeLabel, UI.labelConstraints());
                        // ExposureFormatter turns the exposure time, passed as a double, into
                        // display text.
                        panel.add(new ValueLabel(ExposureFormatter.format(lens.getExposureTime().doubleValue())), spanWrap);
                    }
                    if (lens.getIsoValues() != null) {
                        JLabel isoValuLabel = UI.label(Resources.getText("ImageMetaDataPanel.Labels.ISO"));
                        panel.add(isoValuLabel, UI.labelConstraints());
                        // Only the first value of the ISO array is shown.
                        panel.add(new ValueLabel(String.valueOf(lens.getIsoValues()[0])), spanWrap);
                    }
                }

            } else {
                // Fallback row under the File.FileType label, still showing the digest's format.
                JLabel fileTypeLabel = UI.label(Resources.getText("File.FileType"));
                panel.add(fileTypeLabel, UI.labelConstraints());
                panel.add(new ValueLabel(digest.getFormat()), spanWrap);
            }

        } catch (Exception e) {
            LOG.error("Error building overview panel for " + metaData, e);
        }
        return panel;
    }

    @Override
    public RegularFile wrapMetaData(RegularFile data) {
        // Returns its argument unchanged; this viewer applies no wrapping.
        return data;
    }

    @Override
    protected Component createLeftComponent() {
        // The left component is the preview panel, which also creates the technical header
        // container.
        return createPreviewPanel();
    }
}
