/*
 * Shows the details of the browser's current item on one of three CardLayout cards: loading, no
 * item, or content. setItem goes through showItem, which runs on the event dispatch thread, checks
 * the item's file and content type, switches to the loading card and starts an ItemLoadTask with
 * the item stored in pendingItem. Before a view is replaced or dropped, its selected tab, focused
 * tab and field, layout indexes and playback settings are copied into package fields. setTabIndex
 * and showTabAt park requests in the same fields while no view exists.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.DetailVisibilityListener;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.DebugDumps;
import de.lanteno.base.Disposables;
import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.StreamSink;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowseModelListener4;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.OpenWithTaskFactory;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.place.PlaceService;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * responsible for the details display of the current item in the browser
 */
public class ItemDetailPanel extends JPanel implements DetailPanel {
  /**
   * These are the card names. The loading card is added first, so CardLayout shows it until
   * another card is chosen.
   */
  private static final String CONTENT_PANE = "contentPane";
  private static final String PROGRESS_PANE = "progressPane";
  private static final String NO_ITEMS_PANE = "noItemsPane";
  /**
   * Its browse model gets a BrowseModelListener4 for this panel; it must not be null.
   */
  private final BrowsePanel browsePanel;

  /**
   * View of the loaded item, or null. The methods that read it return a default or defer the
   * request when it is null.
   */
  public MetadataPanel currentView;
  public ViewItem currentItem;
  /**
   * Holds the tab index requested by setTabIndex while no view exists, or the selected tab
   * recorded by saveState.
   */
  int pendingTab;

  /**
   * Divider location and initial tab index of the outgoing view, recorded by saveState; both are
   * -1 until it first runs.
   */
  int savedTimeIndex = -1;
  int savedStreamIndex = -1;

  /**
   * Playback settings of the outgoing AV view, written by rememberPlaybackSettings. Video fields
   * are written only when that view had video and audio fields only when it had audio, so the
   * others keep their earlier values.
   */
  public Class[] savedFilterClasses;
  MediaContainer savedContainer;
  String savedRateLabel;
  float savedPlaybackRate;
  AudioStream savedAudioStream;
  int savedAudioChannel;

  public Logger log = LoggerFactory.getLogger(DetailPanel.class);

  final SwingApplication session;
  final PlaybackChecker services;
  final AppStore pool;
  final IndexControl itemMover;
  final SchedulerService scheduler;
  final EventBus eventBus;
  final MediaMetadataCache mediaFactory;
  final DescriptiveMetadataStore mediaComponents;
  final PlayerLauncher navigator;
  final PresetManager itemSource;
  final CustomConfigLoader thumbnails;
  final OpenWithTaskFactory sizeService;
  private final PlaceService settings;
  final EditingAppProvider copyService;
  final LutManager contextMenus;
  final LutMenuFactory fileActions;
  private final Color inactiveTextColor = UIManager.getColor("textInactiveText");

  /**
   * Item for the ItemLoadTask. It is set just before the task starts and cleared when the panel
   * switches to no item.
   */
  AtomicReference<ViewItem> pendingItem = new AtomicReference<>();
  JPanel contentPanel;
  private CardLayout cards;

  JLabel noItemsLabel;
  private javax.swing.JPanel noItemsPanel;

  /**
   * Tab and field name to focus later. showTabAt sets them while no view exists, and captureTab
   * sets them from the outgoing view.
   */
  DetailTab pendingTabValue;
  String pendingTabArg;

  @Inject
  public ItemDetailPanel(SwingApplication session, PlaybackChecker services, AppStore pool, IndexControl itemMover, SchedulerService scheduler, EventBus eventBus,
      MediaMetadataCache mediaFactory, DescriptiveMetadataStore mediaComponents, PlayerLauncher navigator, PresetManager itemSource, CustomConfigLoader thumbnails,
      LutManager contextMenus, LutMenuFactory fileActions, OpenWithTaskFactory sizeService, PlaceService settings, EditingAppProvider copyService, BrowsePanel browsePanel) {
    // This check runs before the log line below, which dereferences browsePanel; Guava throws
    // NullPointerException with this message.
    Preconditions.checkNotNull(browsePanel, "null browse panel");
    log.debug("Creating detail panel for {}", browsePanel.getVolumeProvider().getName());

    this.session = session;
    this.services = services;
    this.pool = pool;
    this.itemMover = itemMover;
    this.scheduler = scheduler;
    this.eventBus = eventBus;
    this.mediaFactory = mediaFactory;
    this.mediaComponents = mediaComponents;
    this.navigator = navigator;
    this.itemSource = itemSource;
    this.thumbnails = thumbnails;
    this.contextMenus = contextMenus;
    this.fileActions = fileActions;
    this.sizeService = sizeService;
    this.settings = settings;
    this.copyService = copyService;
    this.browsePanel = browsePanel;

    cards = new CardLayout();
    setLayout(cards);
    setFocusable(false);

    contentPanel = new JPanel(new MigLayout("insets 0, fill"));
    setBorder(BorderFactory.createEmptyBorder());

    browsePanel.getBrowseModel().addListener(new BrowseModelListener4(this, browsePanel));

    addComponentListener(new DetailVisibilityListener(this));

    // Loading card: a large label in the inactive text color, centered in the panel.
    JPanel pnl = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
    JLabel l = new JLabel(Resources.getText("Browser.Detail.Labels.Loading"));
    ComponentUtils.setFontSizeIfDifferent(l, DpiScaler.scale(36));
    l.setForeground(inactiveTextColor);
    l.setEnabled(false);
    pnl.add(l, "center");

    noItemsPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));

    // The label starts hidden; LoadingDelayListener reveals it 500 ms after the no-items card is
    // shown.
    noItemsLabel = new JLabel("<" + Resources.getText("Browser.Detail.Labels.NoItemAvailable") + ">");
    ComponentUtils.setFontSizeIfDifferent(noItemsLabel, DpiScaler.scale(36));
    noItemsLabel.setForeground(inactiveTextColor);
    noItemsLabel.setEnabled(false);
    noItemsPanel.add(noItemsLabel, "center");
    noItemsLabel.setVisible(false);
    noItemsPanel.addComponentListener(new LoadingDelayListener(this));


    // The order of adding decides the first card shown, which is the loading card.
    add(pnl, PROGRESS_PANE);
    add(noItemsPanel, NO_ITEMS_PANE);
    add(contentPanel, CONTENT_PANE);
  }

  @Override
  public ViewItem getItem() {
    return currentItem;
  }

  @Override
  public int getTabIndex() {
    // -1 means no view is loaded.
    if (currentView == null) {
      return -1;
    }

    return currentView.getSelectedTab();
  }

  @Override
  public void setTabIndex(int value) {
    if (currentView != null) {
      currentView.selectTab(value);
    } else {
      // With no view yet, the index is stored instead of applied.
      pendingTab = value;
    }
  }

  private void showItem(ViewItem browseElement) {
    // Must run on the event dispatch thread, because the card, focus and dialog work below touches
    // Swing.
    ThreadChecks.assertEventDispatchThread();
    log.debug("Setting current item to {}", browseElement);
    if (log.isTraceEnabled()) {
      log.trace("Called from {}", DebugDumps.getCurrentStackTraceString(2, 10));
    }
    // The same stopwatch is handed to ItemLoadTask.
    Stopwatch stopwatch = Stopwatch.createStarted();

    // Clearing runs in this order: show the no-items card, then let saveState read the old view,
    // then dispose it and null currentView.
    if (browseElement == null) {
      pendingItem.set(null);
      currentItem = null;
      log.debug("Built no item UI after {}", stopwatch);
      showNoItems();

      log.debug("Item changed published after {}", stopwatch);
      if (currentView != null) {
        saveState();
        Disposables.disposeQuietly(currentView);
      }
      currentView = null;
      return;
    }

    RegularFile item = browseElement.getDetails();
    // A null or missing file ends the call with no change, so the previous view and card stay
    // shown.
    if (item == null) {
      log.warn("Ignoring set current item request with viewItem that has a null item {}", browseElement);
      return;
    }

    if (!item.exists()) {
      log.debug("Ignoring set current item request with viewItem that has a non-existent item {}", browseElement);
      return;
    }

    // Runs before the card switch and the focus move below, which would change what getFocusedTab
    // and getFocusedText report.
    captureTab();
    showProgress();
    log.debug("Switched to progress pane after {}", stopwatch);

    // take the focus away from the current view
    Object o = null;
    // With no focus cycle root, as when the panel is not in a window, focus is left alone.
    Container t = this.getFocusCycleRootAncestor();
    if (t != null) {
      t.requestFocusInWindow();
    }


    // Parent for dialogs; it is null when the panel has no window.
    Window p = SwingUtilities.getWindowAncestor(this);
    try {
      ContentType2 contentType = item.getContentType();
      log.debug("parsed content type {} for {}", contentType, item);

      // Unknown or unsupported types stop here: no load is started and the no-item view is shown.
      if (contentType == null) {
        JOptionPane.showMessageDialog(p, Resources.getText("DialogServices.Messages.ContentTypeCouldNotBeDeterminedFor") + item.getName(),
            Resources.getText("DialogServices.Messages.UnknownContentTye"), JOptionPane.WARNING_MESSAGE);

        // The loading card is already showing; showItem(null) replaces it with the no-items card
        // and drops the current view.
        showItem(null);
        return;
      }

      MediaType mt = contentType.getMediaType();
      // Only media types listed by itemMover.getProviders() are loaded; any other type goes to the
      // no-item state.
      if (!itemMover.getProviders().contains(mt)) {
        log.error("Item of unsupported type category set to currentItem: {}", contentType);
        showItem(null);
        return;
      }
    } catch (HeadlessException e) {
      // JOptionPane throws HeadlessException when there is no display; here it is rethrown
      // unchecked instead of being shown.
      throw new IllegalStateException(e);
    } catch (IOException e) {
      // The IOException comes from reading the content type; it is reported and the panel falls
      // back to no item.
      ErrorDialogs.showError(session, p, e);
      showItem(null);
      return;
    }

    log.debug("Setting next item to {} after {}", browseElement, stopwatch);
    // pendingItem is set before the task is created and started.
    pendingItem.set(browseElement);
    new ItemLoadTask(this, stopwatch).execute();
    log.debug("setting item to {} took {}", browseElement, stopwatch);
  }

  private void captureTab() {
    if (currentView == null) {
      return;
    }
    pendingTabValue = getFocusedTab();
    pendingTabArg = getFocusedText();
  }

  /**
   * Copies the current view's tab index, divider location and initial tab index, plus the playback
   * settings when the view is an AVMetaDataPanel; it does nothing when there is no view.
   */
  final void saveState() {
    if (currentView == null) {
      return;
    }

    pendingTab = currentView.getSelectedTab();
    savedTimeIndex = currentView.getDividerLocation2();
    savedStreamIndex = currentView.getInitialTabIndex();

    if (currentView instanceof AVMetaDataPanel) {
      rememberPlaybackSettings(((AVMetaDataPanel) currentView).getPlayer());
    }
  }

  /**
   * Null controllers are skipped. Video and audio are recorded independently, so an audio-only
   * item leaves the video fields unchanged.
   */
  private void rememberPlaybackSettings(PlaybackController content) {
    if (content == null) {
      return;
    }

    if (content.hasVideo()) {
      savedFilterClasses = getFilterClasses(content);
      if (log.isDebugEnabled()) {
        log.debug("storing filter option {}", Arrays.toString(savedFilterClasses));
      }

      savedPlaybackRate = content.getRate();
      savedRateLabel = content.getRateLabel();
      if (log.isDebugEnabled()) {
        log.debug("storing last playback rate {} (float value: {})", savedRateLabel, savedPlaybackRate);
      }

      savedContainer = content.getMediaFormat();
      if (log.isDebugEnabled()) {
        log.debug("storing last AVContainer {}", savedContainer);
      }
    }

    if (content.hasAudio()) {
      // Assumes at least one audio stream with at least one channel type whenever hasAudio() is
      // true; only the first stream is kept.
      savedAudioStream = content.getAudioStreams().get(0);
      if (log.isDebugEnabled()) {
        log.debug("storing last selected audio stream {}", savedAudioStream);
      }

      // When the first stream's first channel type is DISCRETE, the channel index comes from the
      // audio output's getLoopCount(); any other layout stores 0.
      if (ChannelType.DISCRETE.equals(content.getAudioStreams().get(0).getChannelLayout().getChannelTypes().get(0))) {
        savedAudioChannel = content.getAudioOutput().getLoopCount();
      } else {
        savedAudioChannel = 0;
      }
      if (log.isDebugEnabled()) {
        log.debug("storing last selected audio channel index {}", savedAudioChannel);
      }
    }
  }

  /**
   * Lists the filter types enabled on the controller's renderer in a fixed order, Enableable then
   * StreamFilter. With both enabled the result is [Enableable, StreamFilter]; with neither it is
   * an empty array. getRenderer() is expected to be non-null.
   */
  public Class[] getFilterClasses(PlaybackController ci) {
    ArrayList<Class> filters = new ArrayList<Class>();

    StreamSink callback = ci.getRenderer();
    Enableable videoEnable = callback.unwrap(Enableable.class);
    if (videoEnable != null) {
      if (videoEnable.isEnabled()) {
        filters.add(Enableable.class);
      }
    }
    StreamFilter streamFilter = callback.unwrap(StreamFilter.class);
    if (streamFilter != null && streamFilter.isEnabled()) {
      filters.add(StreamFilter.class);
    }
    return filters.toArray(new Class[filters.size()]);
  }

  @Override
  public Component getComponent() {
    return this;
  }


  @Override
  public void setItem(ViewItem item) {
    showItem(item);
  }

  @Override
  public void clear() {
    // Hides and disposes the view; currentView and currentItem keep their values.
    if (currentView != null) {
      currentView.setVisible(false);
      currentView.dispose();
    }
  }

  @Override
  public PlaybackController getContentItem() {
    // Returns null unless the view is an AVMetaDataPanel.
    if (!(currentView instanceof AVMetaDataPanel)) {
      return null;
    }
    return ((AVMetaDataPanel) currentView).getPlayer();
  }

  @Override
  public void activate() {
    if (currentView instanceof AVMetaDataPanel) {
      ((AVMetaDataPanel) currentView).getTitle();
    } else if (currentView instanceof MediaViewerPanel) {
      ((MediaViewerPanel) currentView).getTitle();
    }
  }

  @Override
  public void showTab(DetailTab tab) {
    showTabAt(tab, null);
  }

  /**
   * Applies a tab request to the current view, or stores tab and comp in pendingTabValue and
   * pendingTabArg when there is no view. comp is only used for DESCRIPTIVE_METADATA.
   */
  final void showTabAt(DetailTab tab, String comp) {
    if (currentView != null) {
      switch (tab) {
      case PLAYER:
        currentView.requestFocusInWindow();
        break;

      case DESCRIPTIVE_METADATA:
        // A field name focuses that field; null focuses the tab itself.
        if (comp != null) {
          currentView.setLastFocusedField(comp);
        } else {
          currentView.focusDescriptiveTab();
        }
        break;

      case SUBCLIPS:
        currentView.focusAnalysisTab();
      }
    } else {
      pendingTabValue = tab;
      pendingTabArg = comp;
    }
  }

  /**
   * Descriptive focus is checked before PLAYER, and PLAYER needs the view itself to own focus;
   * focus on any other component gives null.
   */
  DetailTab getFocusedTab() {
    if (currentView == null) {
      return null;
    }

    if (currentView.isDescriptiveFocused()) {
      return DetailTab.DESCRIPTIVE_METADATA;
    } else if (currentView.isFocusOwner()) {
      return DetailTab.PLAYER;
    } else {
      return null;
    }
  }

  String getFocusedText() {
    if (currentView == null) {
      return null;
    }

    return currentView.getFocusedFieldName();
  }

  private void showNoItems() {
    // Hides the label again; LoadingDelayListener shows it once the card's componentShown event
    // fires.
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
