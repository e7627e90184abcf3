/*
 * Hosts the detail view for the current browser item inside a CardLayout that switches between a
 * loading pane, a "no item available" pane and the content pane. setItem takes an item and rejects
 * it if its file is null or missing. Otherwise it checks the content type and kind, shows the
 * loading pane and starts an ItemLoader with the item placed in pendingItem. Before a detail view
 * is replaced or disposed, its index range, playback settings, view mode and selected detail are
 * copied into package-visible fields. While no detail view exists, setIndex and setViewMode store
 * the requested values in those same fields instead of applying them.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Diagnostics;
import de.lanteno.base.Disposables;
import de.lanteno.content.MediaContent;
import de.lanteno.content.MediaFile;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.events.EventBus;
import de.lanteno.core.features.FeatureChecker;
import de.lanteno.media.av.ChannelMode;
import de.lanteno.media.av.streams.AudioStreamInfo;
import de.lanteno.media.av.streams.AvMetadataHolder;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.imports.ImportService;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.startup.StartupLauncher;
import de.lanteno.media.player.AudioCapability;
import de.lanteno.media.player.CapabilityRegistry;
import de.lanteno.media.player.VideoCapability;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ViewHost;
import de.lanteno.mediatool.filter.ingest.IngestService;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.mediatool.player.PlayerState;
import de.lanteno.mediatool.services.AppServices;
import de.lanteno.mediatool.services.ServiceHub;
import de.lanteno.mediatool.services.ViewSupport;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.swing.ComponentDecorator;
import de.lanteno.swing.LookAndFeelGuard;
import javax.swing.JOptionPane;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.panels.PanelFactory;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserViewImpl extends JPanel implements BrowserView {

    /**
     * Card names used by showContent, showNoItems and showProgress; the constructor registers the
     * cards with equal string literals, so these values and those literals must stay identical.
     */
    private static final String CONTENT_PANE = "contentPane";
    private static final String PROGRESS_PANE = "progressPane";
    private static final String NO_ITEMS_PANE = "noItemsPane";

    private final BrowseController browseController;

    /**
     * Null whenever no item is loaded or the view was cleared with a null item; most methods below
     * check for null before delegating to it.
     */
    DetailView detailView;

    ViewItem item;
    int index;
    /**
     * Stay at -1 until captureDetailState copies the range from a live detail view.
     */
    int startIndex = -1;
    int endIndex = -1;
    /**
     * Null until a video-carrying PlayerState is captured; then it holds the capability classes
     * returned by collectCapabilities.
     */
    Class[] filterOptions = null;
    AvMetadataHolder lastContainer = null;
    String lastRateText = null;
    float lastRate;
    AudioStreamInfo lastAudioStream = null;
    int lastAudioChannel;
    /**
     * The logger is keyed on the BrowserView interface, not on this implementation class.
     */
    Logger log = LoggerFactory.getLogger(BrowserView.class);

    final SwingApplication actions;
    final ServiceHub services;
    final FeatureChecker featureChecker ;
    final IndexControl volumeService;
    final TaskScheduler scheduler;
    final EventBus eventBus;
    final MetaDataCache metaDataCache;
    final DescriptiveMetadataStore mediaSession;
    final ViewHost viewHost;
    final ImportService importService;
    final CustomConfigLoader componentBuilder;
    final ViewSupport viewSupport;
    private final PanelFactory panelFactory;
    final IngestService ingestService;
    final AppServices appServices;
    final StartupLauncher startupLauncher;
    final LutMenuFactory lutMenuFactory;

    /**
     * Read from UIManager once at construction, so later look-and-feel changes do not recolour the
     * two placeholder labels.
     */
    private final Color inactiveTextColor = UIManager.getColor("textInactiveText");

    /**
     * Receives the item just before ItemLoader is started and is reset to null when the view is
     * cleared; as an AtomicReference it can be read from threads other than the one that set it.
     */
    AtomicReference<ViewItem> pendingItem = new AtomicReference<ViewItem>();

    JPanel contentPanel;

    private CardLayout cards;
    JLabel noItemsLabel;
    private JPanel noItemsPanel;
    /**
     * Section and detail id either captured from the outgoing detail view or requested through
     * setViewMode while no detail view existed.
     */
    DetailSection viewMode;
    String pendingDetail;

    /**
     * Stores the injected collaborators and builds the three cards; the only argument validated is
     * browseController.
     */
    @Inject
    public BrowserViewImpl(SwingApplication actions, ServiceHub services, FeatureChecker featureChecker, IndexControl volumeService, TaskScheduler scheduler,
                           EventBus eventBus, MetaDataCache metaDataCache, DescriptiveMetadataStore mediaSession, ViewHost viewHost, ImportService importService,
                           CustomConfigLoader componentBuilder, StartupLauncher startupLauncher, LutMenuFactory lutMenuFactory, ViewSupport viewSupport,
                           PanelFactory panelFactory, AppServices appServices, BrowseController browseController, IngestService ingestService) {
        this.ingestService = ingestService;
        // Must run before the next line, which dereferences browseController for its log message;
        // a null argument throws NullPointerException here with the given message.
        Preconditions.checkNotNull(browseController, "null browse panel");
        log.debug("Creating detail panel for {}", browseController.getSource().getName());

        this.actions = actions;
        this.services = services;
        this.featureChecker = featureChecker;
        this.volumeService = volumeService;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.metaDataCache = metaDataCache;
        this.mediaSession = mediaSession;
        this.viewHost = viewHost;
        this.importService = importService;
        this.componentBuilder = componentBuilder;
        this.startupLauncher = startupLauncher;
        this.lutMenuFactory = lutMenuFactory;
        this.viewSupport = viewSupport;
        this.panelFactory = panelFactory;
        this.appServices = appServices;
        this.browseController = browseController;

        /*
         * create components
         */
        cards = new CardLayout();
        // CardLayout initially shows the first card added, so a freshly built panel displays the
        // loading pane until another card is chosen.
        setLayout(cards);
        setFocusable(false);
        contentPanel = new JPanel(new MigLayout("insets 0, fill"));
        setBorder(BorderFactory.createEmptyBorder());
        addComponentListener(new DetailResizeListener(this));

        JPanel p1 = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
        JLabel loading = new JLabel(Resources.getText("Browser.Detail.Labels.Loading"));
        // Both placeholder labels use a 36-point font scaled for the screen DPI.
        ComponentDecorator.setFontSize(loading, DpiScaler.scaleFloat(36.0F));
        loading.setForeground(inactiveTextColor);
        loading.setEnabled(false);
        p1.add(loading, "center");

        noItemsPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
        // The no-item text is wrapped in angle brackets, for example "<" + text + ">".
        noItemsLabel = new JLabel("<" + Resources.getText("Browser.Detail.Labels.NoItemAvailable") + ">");
        ComponentDecorator.setFontSize(noItemsLabel, DpiScaler.scaleFloat(36.0F));
        noItemsLabel.setForeground(inactiveTextColor);
        noItemsLabel.setEnabled(false);
        noItemsPanel.add(noItemsLabel, "center");
        // Starts hidden; NoItemsShownListener makes it visible after a delay once the no-item pane
        // is shown, and showNoItems hides it again before each switch.
        noItemsLabel.setVisible(false);
        noItemsPanel.addComponentListener(new NoItemsShownListener(this));

        /*
         * assemble components
         */
        add(p1, "progressPane");
        add(noItemsPanel, "noItemsPane");
        add(contentPanel, "contentPane");
    }

    @Override
    public ViewItem getItem() {
        return item;
    }

    @Override
    public int getCount() {
        // Returns the detail view's index, or -1 when no detail view exists.
        return (detailView == null) ? -1 : detailView.getIndex();
    }

    @Override
    public void setIndex(int index) {
        // Without a detail view the index is kept in the field rather than discarded.
        if (detailView != null) {
            detailView.setIndex(index);
        } else {
            this.index = index;
        }
    }

    /**
     * A null item clears the view and shows the no-item pane. An item whose file is null or
     * missing is ignored, and the current view stays as it was. Unknown content types, unsupported
     * kinds and read errors are all reported and then cleared through a recursive call with null.
     * Only an accepted item is handed to ItemLoader.
     */
    private void setCurrentItem(ViewItem viewItem) {
        LookAndFeelGuard.check();

        log.debug("Setting current item to {}", viewItem);
        if (log.isTraceEnabled()) {
            log.trace("Called from {}", Diagnostics.callerStack(2, 10));
        }

        Stopwatch watch = Stopwatch.createStarted();

        // Clearing order: pendingItem is reset and the no-item pane shown first.
        // captureDetailState then reads the old view while it still exists, and only afterwards is
        // the view removed and disposed.
        if (viewItem == null) {
            /*
             * got null argument, show stub
             */
            pendingItem.set(null);
            item = null;
            log.debug("Built no item UI after {}", watch);
            showNoItems();
            log.debug("Item changed published after {}", watch);
            if (detailView != null) {
                captureDetailState();
                contentPanel.removeAll();
                Disposables.dispose(detailView);
            }
            detailView = null;
            return;
        }

        MediaContent content;
        /*
         * simple cases checked. fetch meta data
         */
        MediaFile file = viewItem.getFile();

        // Both early returns leave item, pendingItem and the visible card unchanged.
        if (file == null) {
            log.warn("Ignoring set current item request with viewItem that has a null item {}", viewItem);
            return;
        } else if (!file.exists()) {
            log.debug("Ignoring set current item request with viewItem that has a non-existent item {}", viewItem);
            return;
        }

        // Captured before focus is moved below, because currentViewMode relies on isFocusOwner and
        // would report a different section once focus has left the detail view.
        captureViewState();
        showProgress();
        log.debug("Switched to progress pane after {}", watch);

        // Moves keyboard focus to the enclosing focus cycle root, if the panel has one.
        Container focusRoot = getFocusCycleRootAncestor();
        if (focusRoot != null) {
            focusRoot.requestFocusInWindow();
        }

        Window parentWindow = SwingUtilities.getWindowAncestor(this);

        try {
            content = file.getContentType();
            log.debug("parsed content type {} for {}", content, file);
            // An unresolved content type shows a warning dialog, and the following call with null
            // then switches to the no-item pane.
            if (content == null) {

                String title = Resources.getText("DialogServices.Messages.UnknownContentTye");
                String message = Resources.getText("DialogServices.Messages.ContentTypeCouldNotBeDeterminedFor") + file.getName();

                JOptionPane.showMessageDialog(parentWindow, message, title, JOptionPane.WARNING_MESSAGE);
                setCurrentItem(null);
                return;

            } else if (!volumeService.getSupportedKinds().contains(content.getKind())) {

                log.error("Item of unsupported type category set to currentItem: {}", content);
                setCurrentItem(null);
                return;

            }
        } catch (HeadlessException e) {
            // A HeadlessException is rethrown unchecked, so it is not reported through a dialog.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // Read errors are reported, the item is not loaded and the no-items pane is shown.
            ErrorDialogs.showError(actions, parentWindow, e);
            setCurrentItem(null);
            return;
        }

        log.debug("Setting next item to {} after {}", viewItem, watch);
        // Reached only after all checks pass; the item field itself is not assigned here.
        pendingItem.set(viewItem);
        ItemLoader loader = new ItemLoader(this, watch);
        loader.execute();
        log.debug("setting item to {} took {}", viewItem, watch);
    }

    /**
     * Remembers which detail section and detail id are currently shown.
     */
    private void captureViewState() {
        // Without a detail view the previously stored viewMode and pendingDetail are kept,
        // including values set by setViewMode.
        if (detailView == null) {
            return;
        }

        this.viewMode = currentViewMode();
        this.pendingDetail = currentDetail();
    }

    /**
     * Copies the detail view's index and start and end range into fields. For a MediaTable it also
     * records the playback settings of its PlayerState. Does nothing when no detail view exists.
     */
    final void captureDetailState() {
        if (detailView == null) {
            return;
        }

        index = detailView.getIndex();
        startIndex = detailView.getStartIndex();
        endIndex = detailView.getEndIndex();

        if (detailView instanceof MediaTable) {
            PlayerState zoom = ((MediaTable) detailView).getPlayerState();
            restorePlaybackState(zoom);
        }

    }

    /**
     * Records the state of a PlayerState rather than applying it. For video it stores the active
     * capabilities, the playback rate as number and text, and the container. For audio it stores
     * the first audio stream and a channel index.
     */
    private void restorePlaybackState(PlayerState zoom) {
        if (zoom == null) {
            return;
        }

        if (zoom.hasVideo()) {
            filterOptions = collectCapabilities(zoom);
            if (log.isDebugEnabled()) {
                log.debug("storing filter option {}", Arrays.toString(filterOptions));
            }

            // remember the last playback rate
            this.lastRate = zoom.getPlaybackRate();
            this.lastRateText = zoom.getPlaybackRateText();
            if (log.isDebugEnabled()) {
                log.debug("storing last playback rate {} (float value: {})", lastRateText, this.lastRate);
            }

            lastContainer = zoom.getContainer();
            if (log.isDebugEnabled()) {
                log.debug("storing last AVContainer {}", lastContainer);
            }
        }

        if (zoom.hasAudio()) {
            // Relies on a PlayerState with audio having at least one audio stream; only the first
            // stream is remembered.
            lastAudioStream = (AudioStreamInfo) zoom.getAudioStreams().get(0);
            if (log.isDebugEnabled()) {
                log.debug("storing last selected audio stream {}", lastAudioStream);
            }

            // The monitor's channel is kept only when the first stream's first channel-layout mode
            // is DISCRETE. For example, a discrete stream monitored on channel 3 stores 3, while
            // any other layout stores 0.
            if (ChannelMode.DISCRETE.equals(((AudioStreamInfo) zoom.getAudioStreams().get(0)).getChannelLayout().getModes().get(0))) {
                lastAudioChannel = zoom.getAudioMonitor().getChannel();
            } else {
                lastAudioChannel = 0;
            }
            if (log.isDebugEnabled()) {
                log.debug("storing last selected audio channel index {}", lastAudioChannel);
            }
        }
    }

    /**
     * Lists, in fixed order, the audio capability if present and active, then the video capability
     * if present and enabled. Both qualifying gives [AudioCapability, VideoCapability]; neither
     * gives an empty array, never null.
     */
    protected Class[] collectCapabilities(PlayerState zoom) {
        List<Class> tmpTemplates = new ArrayList<Class>();

        CapabilityRegistry reg = zoom.getCapabilities();
        AudioCapability audio = reg.getCapability(AudioCapability.class);
        if (audio != null && audio.isActive()) {
            tmpTemplates.add(AudioCapability.class);
        }
        VideoCapability video = reg.getCapability(VideoCapability.class);
        if (video != null && video.isEnabled()) {
            tmpTemplates.add(VideoCapability.class);
        }

        Class[] templates1 = tmpTemplates.toArray(new Class[tmpTemplates.size()]);
        return templates1;
    }

    /*
     * VIEW METHOD IMPLEMENTATIONS
     */
    @Override
    public Component getViewComponent() {
        // The panel itself is the component embedded by the view host.
        return this;
    }

    @Override
    public void setItem(ViewItem viewItem) {
        setCurrentItem(viewItem);
    }

    @Override
    public void clearItems() {
        // Hides and disposes the detail view but leaves the detailView field, item and visible
        // card as they are.
        if (detailView != null) {
            detailView.setVisible(false);
            detailView.dispose();
        }
    }

    @Override
    public PlayerState getSelection() {
        // Null when there is no detail view or when it is not a MediaTable.
        if (!(detailView instanceof MediaTable)) {
            return null;
        }

        return ((MediaTable) detailView).getPlayerState();
    }

    @Override
    public void refresh() {
        // Only a MediaTable detail view supports refresh; any other view is left alone.
        if (detailView instanceof MediaTable) {
            ((MediaTable) detailView).refresh();
        }
    }

    /*
     * BrowserView IMPLEMENTATIONS
     */
    @Override
    public void setViewMode(DetailSection viewMode) {
        // Delegates with no detail id, so DESCRIPTIVE_METADATA falls back to showMetadata.
        setViewMode(viewMode, null);
    }

    /**
     * With a detail view the section is applied at once: PLAYER requests focus,
     * DESCRIPTIVE_METADATA shows the given detail or the metadata, and SUBCLIPS shows subclips on
     * a MediaTable and metadata otherwise. Other sections are ignored. A null viewMode makes the
     * switch throw NullPointerException. Without a detail view, both arguments are stored for
     * later.
     */
    final void setViewMode(DetailSection viewMode, String detailId) {
        if (detailView != null) {
            switch (viewMode) {

                case PLAYER:
                    detailView.requestFocusInWindow();
                    break;

                case DESCRIPTIVE_METADATA:
                    if (detailId != null) {
                        detailView.showDetail(detailId);
                    } else {
                        detailView.showMetadata();
                    }
                    break;

                case SUBCLIPS:
                    if (detailView instanceof MediaTable) {
                        ((MediaTable) detailView).showSubclips();
                    } else {
                        detailView.showMetadata();
                    }
                    break;

                default:
                    break;
            }
        } else {
            this.viewMode = viewMode;
            pendingDetail = detailId;
        }
    }

    /**
     * Metadata focus is tested before focus ownership, so a view satisfying both reports
     * DESCRIPTIVE_METADATA; a view with neither, or no view, yields null.
     */
    DetailSection currentViewMode() {
        if (detailView == null) {
            return null;
        } else if (detailView.isMetadataFocused()) {
            return DetailSection.DESCRIPTIVE_METADATA;
        } else if (detailView.isFocusOwner()) {
            return DetailSection.PLAYER;
        }

        return null;
    }

    String currentDetail() {
        // Null without a detail view; otherwise the view's own selected detail, which may itself
        // be null.
        return (detailView == null) ? null : detailView.getSelectedDetail();
    }

    /*
     * HELPER METHODS
     */
    private void showNoItems() {
        // The label is hidden before switching so that ShowNoItemLabelAction reveals it again only
        // after the timer delay.
        noItemsLabel.setVisible(false);
        noItemsPanel.revalidate();
        cards.show(this, NO_ITEMS_PANE);
    }

    final void showContent() {
        cards.show(this, CONTENT_PANE);
    }

    private void showProgress() {
        cards.show(this, PROGRESS_PANE);
    }

}
