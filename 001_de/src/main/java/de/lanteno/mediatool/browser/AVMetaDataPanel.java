/*
 * Builds the detail panel for one media file. It shows a player overview with a technical summary,
 * a per-track technical tab, a keyframes tab, an editable subclip table, an optional color tab and
 * a packet and frame analysis tab. It extends MetadataPanel and overrides its methods
 * (createLeftComponent, createTechnicalSummary, createTechnicalContent, createAnalysisContent,
 * addTabs and the refresh methods) to fill those areas. The subclip table is bound to the subclips
 * list: refreshDescriptiveUi fills the list from the descriptive metadata's subclip markers, and
 * edits to rows are written back as markers. The player field may be null, and several methods
 * skip their work in that case.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.DoubleClickHandler;
import de.lanteno.mediatool.browse.PlayerPanel;
import static de.lanteno.mediatool.Resources.getText;
import static de.lanteno.swing.plaf.dark.UI.createFieldLabel;
import static de.lanteno.swing.plaf.dark.UI.createLabelComponent;
import static de.lanteno.swing.plaf.dark.UI.rightAlignConstraints;
import static de.lanteno.swing.plaf.dark.UI.rightAlignedLabelConstraints;

import com.google.common.base.Function;
import com.google.common.primitives.Longs;

import de.lanteno.ui.action.BaseAction;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.inject.Container2;
import de.lanteno.support.events.EventBus;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.TransformingModel;
import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.d.ObservableLists;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.StreamStats;
import de.lanteno.media.av.analysis.AnalysisResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ColorDefaults;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.CancellableCallback;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExtractedFrame;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.format.EssenceSizes;
import de.lanteno.media.xdcam.XdcamMetadataReader;
import de.lanteno.media.player.PlayerState;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.events.PlayerStateEvent;
import de.lanteno.mediatool.util.KeystrokeBlocker;
import de.lanteno.mediatool.dialogs.DeleteMarkersActionImpl;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.OpenWithTaskFactory;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.mediatool.transcoding.PresetSettings;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.ArrayTableModel;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.EditorBinding;
import de.lanteno.swing.Size;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.ProgressBarStyle;
import de.lanteno.swing.SelectableLabel;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.clipboard.TableTransferHandler;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVMetaDataPanel extends MetadataPanel<MediaContainer> {
	private static final String SUBCLIPS_TAB = "Subclips";
	private static final String KEYFRAMES_TAB = "Keyframes";
	private static final String COLOR_TAB = "Color";
	/**
	 * Left, bottom and right padding are scaled for screen density; the top inset is zero.
	 */
	public static final EmptyBorder insetBorder = new EmptyBorder(0, DpiScaler.scale(6), DpiScaler.scale(1),
			DpiScaler.scale(3));
	/**
	 * Shared border with zero width on every side.
	 */
	public static final EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
	/**
	 * One density-scaled pixel. Subclip rows add two of these to the thumbnail height as vertical
	 * padding.
	 */
	public static final int gapUnit = DpiScaler.scale(1);
	private final Color inactiveTextColor = UIManager.getColor("textInactiveText");
	/**
	 * Six-digit RGB hex of the inactive text color, used in the placeholder HTML. getRGB packs
	 * alpha into the top byte, so an opaque gray 0x808080 gives "ff808080" and substring(2) keeps
	 * "808080".
	 */
	private final String inactiveTextHex = Integer.toHexString(inactiveTextColor.getRGB()).substring(2);
	final DataStore settings;
	private PlayerPanel overviewPanel;
	private final PlayerLauncher controller;
	/**
	 * Subclip rows shown by the subclip table. The callback lists the properties of each element
	 * that the list observes. The listener installed in buildSubclipsPanel handles update changes
	 * by writing the changed marker back to the descriptive metadata.
	 */
	ObservableList<MediaItemModel> subclips = ObservableLists.observableListWithCallback(
			m -> new Observable[]{m.descriptionProperty(), m.primaryOrderProperty(), m.secondaryOrderProperty(), m.nameProperty(),
					m.folderProperty(), m.keywordsProperty()});
	public final EventBus eventBus2;
	final PresetManager model;
	public final OpenWithTaskFactory services2;
	private final EditingAppProvider serviceLocator;
	public static final Logger LOG = LoggerFactory.getLogger(AVMetaDataPanel.class);
	public final PlaybackResult featureFlags;
	/**
	 * Player for this item, or null until one is created and again after disposePlayer. Callers
	 * such as onMarkerActivated and setPlayerPosition skip their work while it is null.
	 */
	public PlaybackController player;
	private JComponent overviewComponent;
	ColorPanelPresenter colorPanel;
	/**
	 * Analysis result read by the bitrate outlier highlighter. It is reset to null whenever a new
	 * packet analysis starts, which switches that highlighter off until it is set again.
	 */
	AnalysisResult timebaseInfo;
	/**
	 * Static counter shared by every panel; disposePlayer decrements it once per disposed player.
	 */
	public static AtomicInteger instanceCount = new AtomicInteger();
	public MouseAdapter mouseListener = new FocusOnClickListener(this);
	public PopupMenuListener popupListener = new FocusRestoreListener(this);
	private ItemContextMenu subclipMenu;
	SwingWorker<Void, ExtractedFrame> worker;
	/**
	 * Running keyframe extraction, if any. The hierarchy listener and dispose cancel it, so
	 * extraction stops when the panel stops being displayable.
	 */
	CancellableCallback<ExtractedFrame> keyframeExtractor;

	public AVMetaDataPanel(final SwingApplication application, final AppStore appStore,
						   final PlaybackChecker checkerService, final IndexControl indexService,
						   final SchedulerService scheduler, final EventBus eventBus,
						   final MediaMetadataCache cache, final DescriptiveMetadataStore descCache,
						   final PlayerLauncher controller, final PresetManager model2,
						   final CustomConfigLoader configuration,
						   final EditingAppProvider editingAppProvider, final ViewItem selected,
						   final OpenWithTaskFactory services2) {
		// The superclass receives most services; the fields assigned below keep the ones this
		// subclass uses directly.
		super(application, appStore, checkerService, indexService, scheduler, eventBus, cache, descCache,
				configuration, selected);
		this.model = model2;
		this.eventBus2 = eventBus;
		this.controller = controller;
		this.serviceLocator = editingAppProvider;
		this.services2 = services2;
		settings = configuration.getSettings();
		// The color tab exists only for a file with a main video stream and only when histogram
		// acceleration is supported; otherwise colorPanel stays null and addTabs and dispose skip
		// it. colorPanel and featureFlags are both assigned before the buildLayout call below, and
		// addTabs, buildSubclipsPanel and buildOverviewPanel read them.
		if (technicalMetadata != null && technicalMetadata.getMainVideoStream() != null &&
				HistogramAccelerator.isSupported()) {
			colorPanel = new ColorPanelPresenter(technicalMetadata.getMainVideoStream(),
					SwingClientFactory.getInstance().getView());
		}
		// Playability of video and audio decides which tabs are enabled, whether the overview uses
		// a split pane, and how subclip rows are sized.
		this.featureFlags = checkerService.analyze(metadataSource);
		setTransferHandler(new ItemTransferHandler(this, application, indexService, configuration, cache,
				descCache));
		// check if we find additional metadata (e.g. XDCAM)
		try {
			// Imported XDCAM metadata goes into the descriptive store, and the change event is
			// published only when the import reports that something was imported. A failure here
			// is logged and the panel is still built.
			if (XdcamMetadataReader.importXdcamMetadata(descCache, metadataSource)) {
				TransferEvents.publishMetadataChanged(indexService, metadataSource, LOG);
			}
		} catch (Exception e) {
			LOG.warn("Error importing XDCAM metadata", e);
		}
		super.buildLayout(this);
		addHierarchyListener(
				e -> {
					// Acts only on an event where the displayability bit changed and the panel is
					// no longer displayable, that is, after removal from a shown hierarchy.
					// Becoming displayable again does nothing here, and the player itself is not
					// disposed here.
					if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0 &&
							!isDisplayable()) {
						LOG.debug("Hiding metadata panel for {}", metadataSource);
						resetOverview();
						if (keyframeExtractor != null) {
							LOG.debug("Stopping keyframes extraction for {} because panel is hidden",
									metadataSource);
							keyframeExtractor.cancel();
						}
					}
				});
	}

	/**
	 * Releases the overview, the color panel and any running keyframe extraction before the
	 * superclass cleanup. The player is released separately through disposePlayer.
	 */
	@Override
	public void dispose() {
		resetOverview();
		if (colorPanel != null) {
			colorPanel.dispose();
		}
		if (keyframeExtractor != null) {
			keyframeExtractor.cancel();
		}
		super.dispose();
	}

	/**
	 * Clears the field before disposing, so getPlayer already returns null while dispose runs. The
	 * DISPOSED event carries the old reference and is published later on the event thread, after
	 * the current event finishes. A second call does nothing because player is null by then.
	 */
	public void disposePlayer() {
		if (player != null) {
			LOG.debug("Disposing player for {}, panel {}", metadataSource, System.identityHashCode(this));
			final PlaybackController oldPlayer = player;
			player = null;
			oldPlayer.dispose();
			instanceCount.decrementAndGet();
			SwingUtilities.invokeLater(
					() -> eventBus2.publish(new PlayerStateEvent(oldPlayer, PlayerState.DISPOSED)));
		}
	}

	/**
	 * @return Player instance or null if not initialized.
	 */
	public PlaybackController getPlayer() {
		return player;
	}

	/**
	 * Uses the player's current position as the zero time, so player must be non-null whenever
	 * this is called.
	 */
	@Override
	protected TimeValue createZeroTimeValue() {
		return player.getCurrentPosition();
	}

	/**
	 * The context menu object is created on first use and then reused, so the overview buttons and
	 * later callers share one instance.
	 */
	public ItemContextMenu getSubclipMenu() {
		if (subclipMenu == null) {
			subclipMenu =
					new ItemContextMenu(context, featureFlags, this, actionFactory, model,
							configuration, serviceLocator);
		}
		return subclipMenu;
	}

	/**
	 * Returns the overview split pane's divider location in pixels, or -1 when the overview is a
	 * plain panel because the video is not playable.
	 */
	@Override
	public int getInitialTabIndex() {
		if (overviewComponent instanceof JSplitPane) {
			return ((JSplitPane) overviewComponent).getDividerLocation();
		}
		return -1;
	}

	/**
	 * Takes a divider location, as returned by getInitialTabIndex, and applies it after the
	 * pending layout pass, clamped to the split pane's maximum. For example, a stored 700 with a
	 * current maximum of 520 sets 520.
	 */
	@Override
	public void onTabChanged(int dl) {
		// allow layout to update component sizes first
		SwingUtilities.invokeLater(
				() -> {
					if (overviewComponent instanceof JSplitPane) {
						int maxDl = ((JSplitPane) overviewComponent).getMaximumDividerLocation();
						LOG.debug("setting v divider location to {}, max {}", dl, maxDl);

						((JSplitPane) overviewComponent).setDividerLocation(
								Math.min(dl, maxDl));
					}
				});
	}

	/**
	 * Activation when the detail view shows the panel: the overview creates the item's player
	 * once, if the item is playable.
	 */
	public void getTitle() {
		setOverviewItem(new OverviewItem(metadataSource));
	}

	/**
	 * overviewPanel is assigned in buildOverviewPanel, so this method and resetOverview need that
	 * method to have run first.
	 */
	public void setOverviewItem(OverviewItem item) {
		overviewPanel.showItem(item);
	}

	public void resetOverview() {
		overviewPanel.reset();
	}

	/**
	 * Calls super first so the superclass tabs exist before the inserts at indices 1 and 2.
	 */
	@Override
	protected void addTabs(final JTabbedPane tabs) {
		super.addTabs(tabs);
		tabs.addMouseListener(mouseListener);
		// Tab positions are fixed: keyframes at 1 and subclips at 2. selectTab(2),
		// getSelectedTab() and refreshTechnicalTab rely on this. Without video the keyframes tab
		// is not inserted, so index 1 is a tab from the superclass while subclips still goes to 2.
		// The keyframes and subclips tabs are enabled only for an item the player can play.
		final boolean enabled = featureFlags.isVideoPlayable() || featureFlags.isAudioPlayable();
		// Created in every case because KeyframeTabListener receives it even when the keyframes
		// tab is not inserted.
		JPanel keyframesPanel = createEmptyPanel();
		keyframesPanel.setName("keyframes");
		// The keyframes tab needs technical metadata, a container format that supports video, and
		// a main video stream.
		boolean enabled2 = technicalMetadata != null &&
				technicalMetadata.getFormat().supports(de.lanteno.media.codec.MediaType.VIDEO)
				&& technicalMetadata.getMainVideoStream() != null;
		if (enabled2) {
			tabs.insertTab(getText("AVMetaDataPanel.Tabs.Keyframes.Title"), null, keyframesPanel,
					KEYFRAMES_TAB, 1);
			// The enabled state follows whether video or audio is playable; refreshTechnicalTab
			// later switches the same indices by a different rule.
			tabs.setEnabledAt(1, enabled);
		}
		final JPanel subclipsPanel = buildSubclipsPanel();
		subclipsPanel.setName("subclips");
		tabs.insertTab(getText("AVMetaDataPanel.Tabs.Subclips.Title"), null, subclipsPanel, SUBCLIPS_TAB,
				2);
		tabs.setEnabledAt(2, enabled);
		if (colorPanel != null) {
			tabs.addTab(getText("AVMetaDataPanel.Tabs.Color.Title"), null, (Component) colorPanel.getView(),
					COLOR_TAB);
		}
		// Registered after all tabs are in place. It receives the tabbed pane and the keyframes
		// panel to fill.
		tabs.addChangeListener(new KeyframeTabListener(this, tabs, keyframesPanel));
	}

	/**
	 * Builds the subclip table bound to subclips: its sort order, the listener that writes row
	 * edits back as markers, and its actions, popup, shortcuts and cell editor.
	 */
	private JPanel buildSubclipsPanel() {
		JPanel panel = new JPanel(new MigLayout("fill, insets 0 0 0 0"));
		// Taken once when the panel is built and passed to the error dialog as parent. It is null
		// if the panel had no window at that moment.
		final Window ancestor = SwingUtilities.getWindowAncestor(this);
		final SubclipTableModel model1 = new SubclipTableModel();
		final JXTable subTable = new JXTable(model1);
		Bindings2.tableItemsBinding(subTable, subclips);
		subTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		KeystrokeBlocker.disableTableKeys(subTable);
		subTable.setBorder(BorderFactory.createEmptyBorder());
		subTable.getTableHeader().setReorderingAllowed(false);
		// Rows for playable video fit a thumbnail plus two gap units. Columns 0 and 1 are fixed at
		// the thumbnail width, but no narrower than 90 scaled pixels. A 160 x 90 thumbnail at
		// scale 1 gives rows 92 high and columns 160 wide; a 64 x 36 thumbnail gives rows 38 high
		// and columns 90 wide. Other items get fixed rows 70 scaled pixels high.
		if (featureFlags.isVideoPlayable()) {
			Dimension2 val = ThumbnailHelper.getDisplaySize(technicalMetadata.getMainVideoStream());
			subTable.setRowHeight(val.getHeight() + gapUnit * 2);
			int w = Math.max(val.getWidth(), DpiScaler.scale(90));
			subTable.getColumnModel().getColumn(0).setPreferredWidth(w);
			subTable.getColumnModel().getColumn(0).setMaxWidth(w);
			subTable.getColumnModel().getColumn(1).setPreferredWidth(w);
			subTable.getColumnModel().getColumn(1).setMaxWidth(w);
		} else {
			subTable.setRowHeight(DpiScaler.scale(70));
		}
		subTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// The table starts sorted ascending on column 0.
		subTable.getRowSorter().toggleSortOrder(0);
		// Orders rows by primary order and breaks ties by combined order. Before comparing, both
		// primary orders go through zeroIn with the nominal frame duration. This happens only when
		// the average frame rate is set, differs from the nominal rate, and the format supports
		// video, the same condition that getTimebase checks.
		subTable.getColumnExt(1).setComparator(
				(o1, o2) -> {
					final MediaItemModel markerA = (MediaItemModel) o1;
					final MediaItemModel markerB = (MediaItemModel) o2;
					// if VFR, convert using the frame duration to allow comparison
					final VideoStream vidStream =
							technicalMetadata.getMainVideoStream();
					final boolean isVideo =
							vidStream != null && (vidStream.getAvgFrameRate() != null && !vidStream.getAvgFrameRate().isSameRate(vidStream.getFrameRate())) &&
									technicalMetadata.getFormat().supports(de.lanteno.media.codec.MediaType.VIDEO);
					int rc = (isVideo ? markerA.getPrimaryOrder().zeroIn(
							vidStream.getFrameRate().getFrameDuration()) : markerA.getPrimaryOrder()).compareTo(
							isVideo ? markerB.getPrimaryOrder().zeroIn(vidStream.getFrameRate().getFrameDuration())
									: markerB.getPrimaryOrder());
					if (rc == 0) {
						rc = markerA.getCombinedOrder().compareTo(markerB.getCombinedOrder());
					}
					return rc;
				});
		// The third column sorts its text in natural order.
		subTable.getColumnExt(2).setComparator(new NaturalOrderComparator());
		// Writes row edits back to the descriptive metadata and selects a single newly added row.
		// Any exception from this work is shown in an error dialog instead of escaping into the
		// list's notification.
		subclips.addListener(
				(ListChangeListener<MediaItemModel>) c -> {
					try {
						boolean update = false;
						boolean triggerAdd = true;
						// min and max collect the combined span of added index ranges; max is
						// exclusive, like getTo.
						int min = Integer.MAX_VALUE;
						int max = -1;
						DescriptiveMetaData metadata =
								metadataSource.adaptTo(DescriptiveMetaData.class);
						while (c.next()) {
							if (c.wasAdded()) {
								min = Math.min(min, c.getFrom());
								max = Math.max(max, c.getTo());
							} else {
								// Any change that is not an addition, including an update, cancels
								// auto-selection for the whole notification.
								triggerAdd = false;
							}
							// Each updated row is converted to a Marker, then removed and added
							// again. The metadata is reloaded once after the loop rather than once
							// per row.
							if (c.wasUpdated()) {
								for (int i = c.getFrom(); i < c.getTo(); i++) {
									final MediaItemModel changedModel = subclips.

											get(i);
									LOG.debug(MessageFormat.format(
											"Marker ''{0}'' changed at index {1}", changedModel, i));
									final Marker marker = changedModel.toTransferObject();
									// remove and add again to force change events
									metadata.removeMarker(marker);
									metadata.addMarker(marker);
									update = true;
								}
							}
						}
						// Selects only when exactly one row was added in total and nothing else
						// changed. Appending at index 5 gives from 5 to 6, so min 5 and max 6
						// pass; adding two rows gives 5 to 7 and fails. The tabbed pane must also
						// be displayable.
						if (min == max - 1 && triggerAdd && this.tabbedPane.isDisplayable()) {
							final int first = min;
							// Deferred so the table has taken in the new row before its index is
							// checked against getRowCount and mapped through the sorter.
							SwingUtilities.invokeLater(
									() -> {
										if (first < subTable.getRowCount()) {
											// When another tab is showing, the switch to the
											// subclips tab at index 2 happens first, and focus is
											// requested in a further deferred step.
											if (getSelectedTab() != 2) {
												selectTab(2);
												SwingUtilities.invokeLater(
														subTable::requestFocusInWindow);
											} else {
												subTable.requestFocusInWindow();
											}
											// The model index is converted because the table is
											// sorted, so the new row may appear anywhere in the
											// view.
											int vi = subTable.convertRowIndexToView(first);
											subTable.getSelectionModel().setSelectionInterval(vi, vi);
											subTable.scrollRowToVisible(vi);
										}
									});
						}
						// One reload covers every updated row of this notification.
						if (update) {
							new MetadataLoader(this, metadata).execute();
						}
					} catch (final Exception ex) {
						ErrorDialogs.showError(actionFactory, ancestor, ex);
					}
				});
		// Thumbnail cells hold MediaItemModel values, and String cells are rendered as HTML.
		subTable.setDefaultRenderer(MediaItemModel.class, new ThumbnailRenderer(this));
		subTable.setDefaultRenderer(String.class, new HtmlCellRenderer(this));
		// Export defaults for subclips: the preset is selected, and the file name template is
		// built from the source name, a two-digit index and the extension.
		final PresetSettings presetSettings = new PresetSettings();
		presetSettings.selected = true;
		// default name for subclips
		presetSettings.value = "${basename}-subclip-${index.twoDigit}.${extension}";
		SubclipSelectionListener selection = new SubclipSelectionListener(subTable, model1);
		// Delete, edit and export act on Marker objects mapped from the selected rows. Play, seek
		// and set-point actions take the row selection directly.
		TransformingModel sxSelection = new TransformingModel<>(selection, MediaItemModel::toTransferObject);
		// A child container scoped to this table, so DeleteMarkersActionImpl and
		// ExportMarkerExcelAction resolve this table's selection and this file.
		Container2 c2 = actionFactory.getContainer().
				createChild(binder -> {
							binder.bind(SelectionModel.class, () -> sxSelection);
							binder.bind(IoSource.class, () -> metadataSource);
						}
				);
		// Resolved from the child container, so it gets sxSelection and this file as its selection
		// and source.
		BaseAction deleteAction = c2.getInstance(DeleteMarkersActionImpl.class);
		EditSubclipAction editSubclipAction = new EditSubclipAction(this, sxSelection);
		PlaySubclipAction playSubclipAction = new PlaySubclipAction(this, selection);
		SetInPointAction setInPointAction = new SetInPointAction(this, selection);
		SetOutPointAction setOutPointAction = new SetOutPointAction(this, selection);
		SeekInPointAction seekInPointAction = new SeekInPointAction(this, selection);
		SeekOutPointAction seekOutPointAction = new SeekOutPointAction(this, selection);

		// The popup content is rebuilt inside this callback. removeAll drops entries from an
		// earlier build, the Excel export action is fetched anew from the child container, and the
		// export submenu reflects the marker selection at that moment.
		subTable.setComponentPopupMenu(
				new ContextPopupMenu(subTable, (menu, e) -> {
							menu.removeAll();
							final Sequence<Marker> selection1 = sxSelection.selection();
							menu.add(
									new LocalizedMenuItem("SubclipsPlay", playSubclipAction));
							menu.add(new LocalizedMenuItem("EditSelectedMarker", editSubclipAction));
							menu.add(new LocalizedMenuItem("Delete", deleteAction));
							menu.addSeparator();
							menu.add(new LocalizedMenuItem("SubclipsSeekIn", seekInPointAction));
							menu.add(new LocalizedMenuItem("SubclipsSeekOut", seekOutPointAction));
							menu.addSeparator();
							menu.add(new LocalizedMenuItem("SubclipsSetIn", setInPointAction));
							menu.add(new LocalizedMenuItem("SubclipsSetOut", setOutPointAction));
							menu.addSeparator();
							// The Excel export receives the whole file as its item source and the
							// selected markers as its clip source.
							ExportMarkerExcelAction action =
									c2.getInstance(ExportMarkerExcelAction.class);
							menu.add(action
									.setItemSource(new DefaultSelection(metadataSource))
									.setClipSource(
											selection1));
							// export menu only when subclips are selected
							if (!selection1.isEmpty()) {
								JMenu exportMenu =
										new JMenu(Resources.getText("Player.Actions.ExportAs"));
								// Each selected marker becomes a source item running from its
								// timestamp to its end. Presets are filtered by what the current
								// player holds, so player must be set when this submenu is built.
								// A callback given to the menu builder sets a preset's limit mode
								// to GIVEN_LIMITS.
								ActionMenus.addEntriesToMenu(TranscodingMenuBuilder.buildMenuWithMode(
										actionFactory, model,
										SwingUtilities.getWindowAncestor(AVMetaDataPanel.this),
										createMarkerListSupplier(metadataSource, selection1),
										createStreamFilter(player),
										p -> p.limitMode().
												setValue(LimitMode.GIVEN_LIMITS),
										"ExportSubclipsItem", presetSettings, OutputMode.CONVERT),
										exportMenu);
								menu.add(exportMenu);
							}
						}
				)
		);
		subTable.addFocusListener(new ScrollToSelectionOnFocus(this, subTable));
		subTable.addMouseListener(new DoubleClickActivator(this, playSubclipAction));
		// This key uses the same ExportSubclipsItem prefix that the export submenu passes to the
		// menu builder, with index 0, and binds it to RecentExportAction.
		String recentActionKey = "ExportSubclipsItem.recent.0";
		// Apart from the recent export key, the keys bound here reuse the same action instances as
		// the popup entries.
		ContextMenuBuilder.forComponent(subTable, 1)
				.bind("SubclipsPlay", playSubclipAction)
				.bind("SubclipsSetIn", setInPointAction)
				.bind("SubclipsSetOut", setOutPointAction)
				.bind("SubclipsSeekIn", seekInPointAction)
				.bind("SubclipsSeekOut", seekOutPointAction)
				.bind("Delete", deleteAction)
				.bind("EditSelectedMarker", editSubclipAction)
				.bind(recentActionKey, new RecentExportAction(this, sxSelection, presetSettings,
						recentActionKey))
				.install();
		// Column 2 is edited in place through a text area editor that uses the select-all text
		// behavior.
		EditorBinding.forTable(subTable, model1, selection::selection,
				component -> null, EditorBinding.selectAllText,
				EditorBinding.createTextAreaEditor(), 2)
				.install();
		JScrollPane scroll = new JScrollPane(subTable);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		KeystrokeBlocker.disableScrollKeys(scroll);
		panel.add(scroll, "grow");
		return panel;
	}

	/**
	 * @return frame duration of the video stream if VFR, otherwise zero
	 */
	final TimeValue getTimebase() {
		final VideoStream vidStream = technicalMetadata.getMainVideoStream();
		return vidStream != null && (vidStream.getAvgFrameRate() != null && !vidStream.getAvgFrameRate().isSameRate(vidStream.getFrameRate()))
				&& technicalMetadata.getFormat().supports(de.lanteno.media.codec.MediaType.VIDEO) ?
				TimeValue.ofRate(1, vidStream.getFrameRate()) : TimeValue.ZERO;
	}

	/**
	 * Returns a supplier that reads markers only when it is called, so it reflects the sequence at
	 * that moment. Each marker becomes one source item on the same file, from its timestamp to its
	 * end, with its title and marker id as attributes. An empty sequence gives an empty selection.
	 */
	static SelectionModel<SourceItem> createMarkerListSupplier(final RegularFile source,
																	   final Sequence<Marker> markers) {
		return () -> {
			List<SourceItem> items = new ArrayList<>();
			for (Marker marker : markers) {
				items.add(SourceItem.builder(source, marker.getTimestamp())
						.setClipEnd(marker.getEnd())
						.putAttribute("title", marker.getTitle())
						.putAttribute("markerID", marker.getMarkerId())
						.build());
			}
			return new DefaultSelection<>(items);
		};
	}

	/**
	 * A player with video only accepts presets that include video. An audio-only player only
	 * accepts presets that include audio. A player with neither accepts every preset. A file with
	 * both video and audio needs a preset with video, and the audio check does not apply.
	 */
	static Predicate<Preset> createStreamFilter(
			final PlaybackController player) {
		// Boolean.TRUE.equals treats a null disable flag as not disabled, so presets without the
		// setting pass. The player's hasVideo and hasAudio are read on each test, not once when
		// the filter is created.
		return t -> (!player.hasVideo() ||
				!Boolean.TRUE.equals(t.disableVideo().getValue())) &&
				(!player.hasAudio() || player.hasVideo() ||
						!Boolean.TRUE.equals(t.disableAudio().getValue()));
	}

	private JPanel createEmptyPanel() {
		JPanel pnlKeyframes = new JPanel(new MigLayout("insets 0, fill"));
		// Uses the third level color of the theme as background.
		pnlKeyframes.setBackground(ThemeConstants.LEVEL_COLORS[2]);
		return pnlKeyframes;
	}

	/**
	 * The analysis tab is present only when the ANALYSIS add-on feature is enabled.
	 */
	@Override
	protected boolean hasAnalysisTab() {
		return configuration.isFeatureEnabled(AddonFeature.ANALYSIS);
	}

	/**
	 * This panel always reports marker support.
	 */
	@Override
	protected boolean hasMarkers() {
		return true;
	}

	/**
	 * Seeks to the marker only when a player exists; without one the activation is logged and
	 * otherwise ignored.
	 */
	@Override
	protected void onMarkerActivated(Marker m) {
		LOG.debug("jumping to marker {}", m);
		if (player != null) {
			player.seekToMarker(m);
			// return focus to panel so shortcuts work
			requestFocusInWindow();
		}
	}

	/**
	 * The tab is hidden only for an R3D file without R3D support; every other format, and a file
	 * without technical metadata, keeps it.
	 */
	@Override
	protected boolean hasTechnicalTab() {
		// R3D is not supported, except if explicitly licensed
		return !(technicalMetadata != null && ContainerFormat.R3D.equals(
				technicalMetadata.getFormat()) &&
				!configuration.isEnabled(CodecSupport.R3D_SUPPORT));
	}

	/**
	 * Creates overviewPanel and technicalContent and returns the component stored in
	 * overviewComponent, which getInitialTabIndex and onTabChanged inspect.
	 */
	protected final JComponent buildOverviewPanel() {
		if (featureFlags.isVideoPlayable()) {
			// Playable video gets a vertical split with the player on top and the technical
			// content below. Divider size 0 hides the divider, and resize weight 1.0 gives all
			// extra height to the player.
			overviewComponent = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			overviewComponent.setBorder(BorderFactory.createEmptyBorder());
			overviewComponent.addMouseListener(mouseListener);
			((JSplitPane) overviewComponent).setDividerSize(0);
			((JSplitPane) overviewComponent).setResizeWeight(1.0);
			overviewPanel = new PlayerPanel(this);
			((JSplitPane) overviewComponent).setTopComponent(overviewPanel);
			technicalContent = new JPanel(
					new MigLayout(
							"inset 0, wmin 545, hmin 235, fill, top left, aligny top"));
			((JSplitPane) overviewComponent).setBottomComponent(technicalContent);
			LOG.debug("Overview panel preferred size {}", overviewComponent.getPreferredSize());
			LOG.debug("Overview panel min size {}", overviewComponent.getMinimumSize());
		} else {
			// Without playable video, the player panel and the technical content are stacked in
			// one growing column, and the technical content gets an inset of 10 instead of 0.
			overviewComponent =
					new JPanel(new MigLayout("insets 0, wrap 1", "[grow,fill]"));
			overviewComponent.setBorder(BorderFactory.createEmptyBorder());
			overviewComponent.addMouseListener(mouseListener);
			overviewPanel = new PlayerPanel(this);
			overviewComponent.add(overviewPanel);
			technicalContent = new JPanel(
					new MigLayout(
							"inset 10, wmin 545, hmin 235, fill, top left, aligny top"));
			overviewComponent.add(technicalContent);
			LOG.debug("Overview panel preferred size {}", overviewComponent.getPreferredSize());
			LOG.debug("Overview panel min size {}", overviewComponent.getMinimumSize());
		}
		return overviewComponent;
	}

	@Override
	protected final Component createTechnicalSummary() {
		LOG.debug("buildOverviewTechnicalMetaDataPanel, {}", technicalMetadata);
		// Three columns: labels at least two span units wide, a growing value column, and a right
		// column for the export buttons.
		final JPanel panel = new JPanel(
				new MigLayout("fillx, insets " + LayoutConstants.MEDIUM_GAP + ' ' +
						LayoutConstants.ICON_GAP + ' ' + LayoutConstants.MEDIUM_GAP + ' ' +
						LayoutConstants.ICON_GAP + ", gap " + LayoutConstants.ROW_GAP + ' ' +
						LayoutConstants.GAP_Y,
						"[" +
								LayoutConstants.spanWidth(
										2) + ":][grow][]",
						LayoutConstants.MEDIUM_GAP + 5 + "[]" +
								(LayoutConstants.GAP_Y - 1) + "[]" +
								LayoutConstants.GAP_Y));
		try {
			// fillHx grows horizontally, wrapHx ends the row, and wrapSpanHx spans the two
			// remaining columns and ends the row. Rows after the second use wrapSpanHx because the
			// button column is free there.
			CC fillHx = new CC().growX();
			CC wrapHx = new CC().wrap();
			CC wrapSpanHx = new CC().wrap().span(2);
			panel.add(createFieldLabel(
					getText("AVMetaDataPanel.Overview.Labels.File")),
					rightAlignConstraints());
			// file name with buttons
			JPanel buttonPane = new JPanel(new MigLayout("insets 0, gap 5"));
			// The source is cast to IoSource to get the file. The label shows the file name and
			// its tooltip shows the absolute path.
			File file = FileUtils.fromContent((IoSource) metadataSource);
			JComponent nameLabel = new SelectableLabel(file.getName());
			nameLabel.setToolTipText(file.getAbsolutePath());
			buttonPane.add(nameLabel, "gaptop 1, gapbottom 1");
			buttonPane.add(getSubclipMenu().createShowInFinderButton());
			panel.add(buttonPane, fillHx);

			// The settings and convert buttons sit in the third column, aligned to the top and
			// spanning the first two rows.
			JPanel pnlExport = new JPanel(new MigLayout("insets 0"));
			pnlExport.add(getSubclipMenu().createSettingsButton(
					popupListener));
			pnlExport.add(getSubclipMenu().createConvertButton(popupListener));
			// vertical align
			panel.add(pnlExport, "spany 2, ay top, y " + LayoutConstants.MEDIUM_GAP +
					", wrap");
			// The file size row ends with wrapHx, not wrapSpanHx, because the button panel still
			// occupies the third column of this row.
			panel.add(
					createFieldLabel(getText("AVMetaDataPanel.Overview.Labels.FileSize")),
					rightAlignConstraints());
			// The size is shown formatted in its unit with two decimals, followed by the exact
			// byte count.
			long size = EssenceSizes.sizeOf(
					metadataSource);
			panel.add(
					new SelectableLabel(ByteUnit.forSize(size).format(size, 2) +
							" (" + size + " bytes)"), wrapHx);
			panel.add(createFieldLabel(
					getText("AVMetaDataPanel.Overview.Labels.LastModifiedTimestamp")),
					rightAlignConstraints());
			Date lastModified = metadataSource.getLastModified();
			String dateStr = "--";
			// FileAttributes2.MIN_TIME marks an unknown time and is shown as "--"; the creation
			// time below is handled the same way.
			if (!FileAttributes2.MIN_TIME.equals(lastModified)) {
				dateStr = dateFormatter.format(lastModified.toInstant());
			}
			panel.add(new SelectableLabel(dateStr),
					wrapSpanHx);
			panel.add(createFieldLabel(
					getText("AVMetaDataPanel.Overview.Labels.CreatedTimestamp")),
					rightAlignConstraints());
			FileAttributes2 attributes =
					metadataSource.adaptTo(FileAttributes2.class);
			Date createdAt = attributes.getCreationTime().getValue();
			dateStr = "--";
			if (!FileAttributes2.MIN_TIME.equals(createdAt)) {
				dateStr = dateFormatter.format(createdAt.toInstant());
			}
			panel.add(new SelectableLabel(dateStr),
					wrapSpanHx);
			// single file info only if meta data available
			if (technicalMetadata != null &&
					(!ContainerFormat.R3D.equals(technicalMetadata.getFormat()) ||
							configuration.isEnabled(CodecSupport.R3D_SUPPORT))) {
				// Only positive epoch-millisecond values are shown.
				if (technicalMetadata.getAcquisitionTimestamp() > 0) {
					panel.add(
							createFieldLabel(getText(
									"AVMetaDataPanel.Overview.Labels.acquisitionTimestamp")),
							rightAlignConstraints());
					panel.add(new SelectableLabel(
							dateFormatter.format(Instant.ofEpochMilli(
									technicalMetadata.getAcquisitionTimestamp()))), wrapSpanHx);
				}
				// encoding software and hardware
				String software = technicalMetadata.getFormatName();
				// Shows the format name, followed by the long name after a space when there is
				// one; without a format name the row is left out.
				if (software != null) {
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Overview.Labels.EncodingSoftOrHardware")),
							rightAlignConstraints());
					String hardware = technicalMetadata.getFormatLongName();
					String encodingInfo;
					if (hardware != null) {
						encodingInfo = software + ' ' + hardware;
					} else {
						encodingInfo = software;
					}
					panel.add(new SelectableLabel(encodingInfo),
							wrapSpanHx);
				}
				// Decides whether the video rows get a "#n" suffix.
				boolean isMultiVideo =
						technicalMetadata.getVideoStreams().size() > 1;
				// The time base shared by all video streams, or a millisecond base; the duration
				// is formatted as timecode in it.
				TimeBase timebase = createFrameRate();
				panel.add(createFieldLabel(
						getText("AVMetaDataPanel.Overview.Labels.FileFormat")),
						rightAlignConstraints());
				panel.add(new SelectableLabel(
								technicalMetadata.getFormat().getName()),
						wrapSpanHx);
				panel.add(createFieldLabel(
						getText("AVMetaDataPanel.Overview.Labels.Duration")),
						rightAlignConstraints());
				TimeValue duration = technicalMetadata.getDuration();
				// The drop-frame setting applies to both the duration and the start timecode.
				boolean dropFrame =
						settings.getBoolean("useDropFrame");
				// A null or INDEFINITE duration is shown as Unknown.
				if (duration != null && duration != TimeValue.INDEFINITE) {
					Timecode tc = Timecode.ofSeconds(timebase, duration.toSeconds());
					panel.add(new SelectableLabel(
							tc.format(dropFrame)), wrapSpanHx);
				} else {
					panel.add(
							new SelectableLabel(
									getText(
											"Unknown")), wrapSpanHx);
				}
				// The total bit rate row appears only when there are several streams or the single
				// stream's own bit rate is -1, meaning unknown. A lone stream with a known rate
				// has that rate shown in the technical tab. With an empty stream list, get(0)
				// throws, and the catch below ends the summary at this point.
				if (technicalMetadata.getStreams().size() > 1 ||
						technicalMetadata.getStreams().get(
								0).getBitRate() == -1) {
					panel.add(createFieldLabel(
							getText("AVMetaDataPanel.Overview.Labels.TotalBitRate")),
							rightAlignConstraints());
					long bitRate = technicalMetadata.getBitRate();
					// The value needs both a known duration and a known container bit rate;
					// otherwise Unknown is shown.
					if (duration != null && duration != TimeValue.INDEFINITE &&
							bitRate != -1) {
						panel.add(new SelectableLabel(
										MediaFormats.formatBitrate(
												bitRate)),
								wrapSpanHx);
					} else {
						panel.add(
								new SelectableLabel(
										getText(
												"Unknown")),
								wrapSpanHx);
					}
				}
				// override technical TC with the one from descriptive metadata if present
				Timecode tc = descriptiveMetadata != null &&
						descriptiveMetadata.getStartTimecode() != null ?
						descriptiveMetadata.getStartTimecode() :
						technicalMetadata.getTimecode();
				// The start timecode row appears only when one of the two sources provides a
				// timecode.
				if (tc != null) {
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Overview.Labels.smpteTimecode")),
							rightAlignConstraints());
					panel.add(
							new SelectableLabel(tc.format(dropFrame)),
							wrapSpanHx);
				}
				// Video rows are listed only when the container format supports video; with a
				// single video stream the label has no number.
				if (technicalMetadata.getFormat().supports(de.lanteno.media.codec.MediaType.VIDEO)) {
					int count = 1;
					for (VideoStream vidStream :
							technicalMetadata.getVideoStreams()) {
						panel.add(
								createFieldLabel(
										getText("AVMetaDataPanel.Overview.Labels.Video") +
												(isMultiVideo ? " #" + (count++) :
														"")),
								rightAlignConstraints());
						panel.add(new SelectableLabel(MediaFormats.describeVideoTrack(vidStream)),
								wrapSpanHx);
					}
				}
				// Up to two audio tracks are listed one by one; more tracks are summarized in a
				// single row.
				int audioCount =
						technicalMetadata.getAudioStreams().size();
				boolean isMultiAudio = audioCount > 1;
				if (audioCount <= 2) {
					int y = 1;
					for (AudioStream audStream :
							technicalMetadata.getAudioStreams()) {
						panel.add(
								createFieldLabel(
										getText("AVMetaDataPanel.Overview.Labels.Audio") +
												(isMultiAudio ? " #" + (y++) : "")),
								rightAlignConstraints());
						panel.add(new SelectableLabel(MediaFormats.describeAudioTrack(audStream)),
								wrapSpanHx);
					}
				} else {
					// Compares each track description with the first. suffix keeps the first
					// description while all match, turns null at the first mismatch, and stays
					// null after that because no description equals null. Four tracks all
					// described as D give "4 tracks, D"; any difference gives "4 tracks, different
					// specs".
					String suffix = null;
					Object last = null;
					for (AudioStream audioStream :
							technicalMetadata.getAudioStreams()) {
						Object current =
								MediaFormats.describeAudioTrack(audioStream);
						if (last == null) {
							suffix = (String) current;
						} else if (!current.equals(suffix)) {
							// at least one track is different
							suffix = null;
						}
						last = current;
					}
					if (suffix == null) {
						suffix = "different specs";
					}
					panel.add(
							createFieldLabel(
									getText("AVMetaDataPanel.Overview.Labels.Audio")),
							rightAlignConstraints());
					panel.add(new SelectableLabel(
									audioCount + " tracks, " + suffix),
							wrapSpanHx);
				}
			} else {
				// without technical metadata, show the file type only
				ContentType2 fileType = metadataSource.getContentType();
				// Without usable technical metadata, including an R3D file without support, only
				// the content type description is shown.
				panel.add(
						createFieldLabel(getText("File.FileType")),
						rightAlignConstraints());
				panel.add(new SelectableLabel(fileType.getDescription()), wrapSpanHx);
			}
		} catch (Exception ex) {
			// A failure while adding rows is logged, and the rows added so far are still returned.
			LOG.error("Error building overview panel for " + metadataSource, ex);
		}
		return panel;
	}

	@Override
	public RegularFile wrapMetadataSource(RegularFile file) {
		// The file is used unchanged as the metadata source.
		return file;
	}

	@Override
	protected void refreshTechnicalTab() {
		// Enables positions 1 and 2 by the presence of technical metadata, replacing the
		// playability-based state set in addTabs. When the keyframes tab was not inserted, index 1
		// is a superclass tab and is switched as well.
		boolean enabled = technicalMetadata != null;
		if (enabled && overviewPanel != null) {
			overviewPanel.refresh();
		}
		tabbedPane.setEnabledAt(1, enabled);
		tabbedPane.setEnabledAt(2, enabled);
		super.refreshTechnicalTab();
	}

	@Override
	protected final Component createTechnicalContent() {
		LOG.debug("buildTechnicalMetaDataPanel");
		// Two columns, label and value, wrapping after each pair; the value column grows and has a
		// minimum width of 10.
		final JPanel panel = new JPanel(
				new MigLayout(
						"insets 10, fillx, top left, wrap 2",
						"[growprio 0][10:, growprio 100]"));
		panel.addMouseListener(mouseListener);
		if (technicalMetadata != null) {
			// x counts only the tracks that are shown, so skipped tracks leave no gaps. For video,
			// a QuickTime timecode track and audio, the titles are Track #1 and Track #2.
			int x = 0;
			for (Stream2 stream : technicalMetadata.getStreams()) {
				// skip timecode tracks
				if (technicalMetadata.getFormat().equals(ContainerFormat.QUICKTIME) &&
						FourCC.of("tmcd").equals(
								stream.getFourCC())) {
					continue;
				} else if (stream.getMediaType().equals(MediaType.DATA) &&
						stream.getCodecType() == null &&
						stream.getFourCC() == null) {
					// skip data streams without any codec information
					continue;
				}
				// Each shown track starts with a 5-pixel spacer and a title that fills its own
				// row.
				panel.add(Box.createVerticalStrut(5), "wrap");
				JLabel trackTitle = new JLabel(
						getText("AVMetaDataPanel.Tabs.Technical.Track.Title") + " #" + (x++ + 1));
				ComponentUtils.addPreferredHeight(trackTitle, 1);
				panel.add(trackTitle, "wrap");
				panel.add(createFieldLabel(getText(
						"AVMetaDataPanel.Tabs.Technical.Track.Labels.Type")),
						rightAlignedLabelConstraints());
				// The type text comes from the resource key "MediaType_" followed by the stream's
				// media type.
				SelectableLabel fourCc = new SelectableLabel(getText(
						"MediaType_" + stream.getMediaType()));
				panel.add(fourCc);
				panel.add(createFieldLabel(getText(
						"AVMetaDataPanel.Tabs.Technical.Track.Labels.Codec")),
						rightAlignedLabelConstraints());
				panel.add(
						new SelectableLabel(MediaFormats.describeMediaTrack(stream)));
				if (stream instanceof VideoStream) {
					VideoStream vidStream = (VideoStream) stream;
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.FrameRate")),
							rightAlignedLabelConstraints());
					FrameRate frameRate =
							vidStream.getFrameRate();
					FrameRate variableFrameRate = vidStream.getAvgFrameRate();
					// The stream counts as variable rate when an average rate exists and differs
					// from the nominal rate. The nominal rate and scan type are shown, with a VFR
					// note appended in that case.
					boolean vfr = variableFrameRate != null &&
							!variableFrameRate.isSameRate(frameRate);
					String speed =
							MediaFormats.formatResolution(frameRate,
									ScanType.fromFieldOrder(vidStream.getFieldOrder())) +
									(vfr ? " (" + getText("Media.FrameRate.VFR") +
											")" : "");
					panel.add(new SelectableLabel(speed));
					// Scan type gets its own row only for video that is not progressive.
					if (!ScanType.PROGRESSIVE.equals(
							ScanType.fromFieldOrder(vidStream.getFieldOrder()))) {
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.ScanType")),
								rightAlignedLabelConstraints());
						panel.add(
								new SelectableLabel(getText(
										"ScanType_" +
												ScanType.fromFieldOrder(vidStream.getFieldOrder()))));
					}
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.Size")),
							rightAlignedLabelConstraints());
					panel.add(new SelectableLabel(
									String.format("%d x %d", vidStream.getWidth(),
											vidStream.getHeight())));
					// The clean aperture is shown as width x height, with the horizontal and
					// vertical offsets in parentheses, all rounded to whole numbers.
					if (vidStream.getCleanAperture() != null) {
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.CleanAperture")),
								rightAlignedLabelConstraints());
						panel.add(new SelectableLabel(
								String.format("%.0f x %.0f (%.0f, %.0f)",
										vidStream.getCleanAperture().getWidth(),
										vidStream.getCleanAperture().getHeight(),
										vidStream.getCleanAperture().getHorizontalOffset(),
										vidStream.getCleanAperture().getVerticalOffset())));
					}
					// When the display and storage aspect ratios differ, both the display ratio
					// and the pixel ratio are shown; when they match, a single aspect ratio row is
					// shown.
					if (!vidStream.getDisplayAspectRatio().equals(
							vidStream.getStorageAspectRatio())) {
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.DisplayAspectRatio")),
								rightAlignedLabelConstraints());
						panel.add(new SelectableLabel(
								vidStream.getDisplayAspectRatio().toDisplayString()));
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.PixelAspectRatio")),
								rightAlignedLabelConstraints());
						panel.add(new SelectableLabel(
								MediaFormats.formatAspectRatio(vidStream.getPixelAspectRatio())));
					} else {
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.AspectRatio")),
								rightAlignedLabelConstraints());
						panel.add(new SelectableLabel(
								vidStream.getStorageAspectRatio().toDisplayString()));
					}
					// Rotation appears only when nonzero, formatted as degrees with a degree sign.
					if (vidStream.getRotationAngle() != 0) {
						panel.add(createFieldLabel(
								getText("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.RotationAngle")),
								rightAlignedLabelConstraints());
						panel.add(
								new SelectableLabel(MediaFormats.getDegreeFormat().format(vidStream.getRotationAngle()) + "\u00b0"));
					}

					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.PixelFormat")),
							rightAlignedLabelConstraints());
					panel.add(new SelectableLabel(
							MediaFormats.formatName(vidStream.getPixelFormat())));
					// color values with defaults filled in; marked as heuristic where the stream lacks them
					VideoStream vidInfo =
							ColorDefaults.fillStreamDefaults(
									(VideoStream) stream);
					// Each color row below shows the filled-in value, and this hint is appended
					// when the stream itself left that value null.
					String hint =
							" (" + getText("MetaData.Source.Heuristics").toLowerCase(
									Locale.ENGLISH) + ')';
					ColorMatrix matrix = vidInfo.getColorMatrix();
					if (matrix != null) {
						panel.add(
								createFieldLabel(getText("Color.Matrix")),
								rightAlignedLabelConstraints());
						String value = getText("Color.Matrix." + matrix.name());
						if (vidStream.getColorMatrix() == null) {
							value += hint;
						}
						panel.add(new SelectableLabel(value));
					}
					ColorPrimaries primaries =
							vidInfo.getColorPrimaries();
					if (primaries != null) {
						panel.add(
								createFieldLabel(getText("Color.Primaries")),
								rightAlignedLabelConstraints());
						String value = getText("Color.Primaries." + primaries.name());
						if (vidStream.getColorPrimaries() == null) {
							value += hint;
						}
						panel.add(new SelectableLabel(value));
					}
					ColorSpace transfer = vidInfo.getColorTransfer();
					if (transfer != null) {
						panel.add(
								createFieldLabel(getText("Color.TransferCharacteristics")),
								rightAlignedLabelConstraints());
						String value = getText("Color.TransferCharacteristics." + transfer.name());
						if (vidStream.getColorTransfer() == null) {
							value += hint;
						}
						panel.add(new SelectableLabel(value));
					}
					ColorRange2 range = vidInfo.getColorRange();
					if (range != null) {
						panel.add(
								createFieldLabel(getText("Color.Range")),
								rightAlignedLabelConstraints());
						String value = getText("Color.Range." + range.name());
						if (vidStream.getColorRange() == null) {
							value += hint;
						}
						panel.add(new SelectableLabel(value));
					}
				} else if (stream instanceof AudioStream) {
					AudioStream audStream = (AudioStream) stream;
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.SampleRate")),
							rightAlignedLabelConstraints());
					// The sample rate is shown as reported, followed by the hertz unit.
					panel.add(new SelectableLabel(
							String.valueOf(audStream.getSampleRate()) + " " +
									getText("Units.Hz")));
					// The row is left out when the stream reports no bit depth.
					if (audStream.getBitsPerSample() > 0) {
						panel.add(
								createFieldLabel(getText(
										"AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.BitsPerSample")),
								rightAlignedLabelConstraints());
						panel.add(new SelectableLabel(
								String.valueOf(audStream.getBitsPerSample())));
					}
					panel.add(
							createFieldLabel(getText(
									"AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.ChannelLayout")),
							rightAlignedLabelConstraints());
					panel.add(
							new SelectableLabel(
									String.valueOf(audStream.getChannelLayout().describe())));

				}
				panel.add(createFieldLabel(getText(
						"AVMetaDataPanel.Tabs.Technical.Track.Labels.BitRate")),
						rightAlignedLabelConstraints());
				// A bit rate of -1 means unknown.
				panel.add(new SelectableLabel(
						stream.getBitRate() != -1 ?
								MediaFormats.formatBitrate(
										stream.getBitRate()) :
								getText("Unknown")));
				// offset of the track relative to the container start
				TimeValue delay = stream.getDuration().minus(
						technicalMetadata.getStartTime());
				if (delay.toSeconds() >= 0.001) {
					panel.add(createFieldLabel(getText(
							"AVMetaDataPanel.Tabs.Technical.Track.Labels.StartOffset")),
							rightAlignedLabelConstraints());
					panel.add(new SelectableLabel(
							MediaFormats.formatDuration(
									delay.toSeconds())));
				}
				panel.add(createFieldLabel(getText(
						"AVMetaDataPanel.Tabs.Technical.Track.Labels.Duration")),
						rightAlignedLabelConstraints());
				TimeValue duration = stream.getStartTime();
				panel.add(new SelectableLabel(
						duration != null && duration != TimeValue.INDEFINITE ?
								MediaFormats.formatDuration(
										duration.toSeconds()) :
								getText("Unknown")));
			}
		}
		final JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// The scroll step is 20 scaled pixels on macOS and 10 elsewhere.
		scrollPane.getVerticalScrollBar().setUnitIncrement(
				Platform.isMac() ? DpiScaler.scale(20) : DpiScaler.scale(10));
		return scrollPane;
	}

	/**
	 * Fills a column with an icon for the file's media type and the tag in angle brackets. Two
	 * glue components, each taking half the height, center the icon and tag vertically.
	 */
	public void addPlaceholder(final JPanel left, final String tag) {
		Component boxGlue1 = Box.createGlue();
		left.add(boxGlue1, "h 50%, grow, push, wrap");
		// An icon that fails to load is printed to standard error, and the label below is still
		// added.
		try {
			left.add(new JLabel(SwingResources.getIcon(
					metadataSource.getContentType().getMediaType().toString(), Size.XXX_LARGE,
					ThemeConstants.BLACK_SOFT)), "center, wrap");
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// The tag is shown as <tag>, with the brackets escaped as entities, in a heading colored
		// with the inactive text color.
		final JLabel label = new JLabel(
				"<html><h3><font color=\"#" + this.inactiveTextHex + "\">&lt;" + tag +
						"&gt;</font></h3></html>");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setEnabled(false);
		left.add(label, "growx, wrap");
		final Component boxGlue = Box.createGlue();
		left.add(boxGlue, "h 50%, grow, push, wrap");
	}

	/**
	 * Builds the analysis tab: packet, frame and stream tables that AnalysisWorker fills once a
	 * packet limit is picked, plus the keyframe timestamp index of the main video stream when it
	 * has one.
	 */
	@Override
	protected Component createAnalysisContent() {
		final JPanel panel = new JPanel(new MigLayout("fill, insets 5 5 0 5"));
		// Column titles are given in display order, and the column indices used by the renderers
		// and highlighters below follow it: 0 packet, 2 type, 3 pts, 4 dts, 5 duration, 6 size, 7
		// bitrate, 8 keyframe, 9 offset.
		final ItemTableModel2 packetModel =
				new ItemTableModel2(this,
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Packet"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Stream"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Type"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Pts"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Dts"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Duration"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Size"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Bitrate"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Keyframe"),
						getText("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Offset"));
		// Packet limits on offer; -1 stands for the entire file and gets its own label.
		final JComboBox<Integer> cbPacketLimit =
				new JComboBox<>(new SelectableListModel<>(new Integer[]{10, 50, 100, 1000, 10000,
						-1}));
		ComboBoxSupport.decorate(cbPacketLimit);
		// A null item, which is what the initial empty selection shows, renders as an empty
		// string.
		ComboBoxSupport.setLabelFunction(cbPacketLimit, obj -> {
			if (obj == null) {
				return "";
			}
			else if (obj < 0) {
				return "Entire file";
			}
			return obj.toString();
		});
		// no initial selection, analysis starts when a limit is picked
		cbPacketLimit.setSelectedIndex(-1);
		panel.add(createFieldLabel(getText(
				"AVMetaDataPanel.Tabs.Analysis.Labels.MaxPackets")),
				rightAlignedLabelConstraints());
		panel.add(cbPacketLimit, "split");
		// The progress bar doubles as the busy flag: the limit listener below ignores picks while
		// it is visible.
		JProgressBar progressBar = ComponentUtils.createProgressBar(ProgressBarStyle.BARS);
		progressBar.setVisible(false);
		panel.add(progressBar, "wrap");
		final JComboBox<TimeFormat> cmbTimestampFormat =
				new JComboBox<>(new SelectableListModel<>(TimeFormat.values()));
		ComboBoxSupport.setLabelFunction(cmbTimestampFormat,
				obj -> {
					if (obj == null) {
						return "";
					}
					return getText("TimestampFormat." + obj.name());
				});
		// Defaults to raw time base units. Changing the format only repaints, because the mapper
		// reads the selected format each time a cell is rendered.
		cmbTimestampFormat.setSelectedItem(TimeFormat.TIMEBASE_UNITS);
		cmbTimestampFormat.addItemListener(e -> {
			panel.repaint();
		});
		panel.add(
				createFieldLabel(getText(
						"AVMetaDataPanel.Tabs.Analysis.Labels.TimestampFormat")),
				rightAlignedLabelConstraints());
		panel.add(cmbTimestampFormat, "wrap");
		panel.add(createLabelComponent(getText(
				"AVMetaDataPanel.Tabs.Analysis.Packets")),
				"gapRight 20, gapTop 20, split 5");
		// The video, audio and other boxes start checked and the keyframe-only box starts
		// unchecked, so at first every packet type is shown.
		JCheckBox cbVideo =
				new JCheckBox(getText("Media.Video"));
		cbVideo.setSelected(true);
		panel.add(cbVideo);
		JCheckBox cbAudio =
				new JCheckBox(getText("Media.Audio"));
		cbAudio.setSelected(true);
		panel.add(cbAudio);
		JCheckBox cbOther = new JCheckBox("Other");
		cbOther.setSelected(true);
		panel.add(cbOther);
		JCheckBox cbOnlyKeyframes = new JCheckBox("Only Keyframes");
		cbOnlyKeyframes.setSelected(false);
		panel.add(cbOnlyKeyframes);
		// This filter reads the check boxes to decide which packets are visible.
		MediaTypeRowFilter packetFilter =
				new MediaTypeRowFilter(this, cbAudio, cbVideo, cbOther,
						cbOnlyKeyframes);
		final JXTable packetTable = new JXTable(packetModel);
		packetTable.getTableHeader().setReorderingAllowed(false);
		panel.add(packetTable.getColumnControl(), "align right, gapTop 20, wrap");
		// Seconds are shown with at most five fraction digits, formatted for the default locale.
		final NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(5);
		// formats time values according to the selected timestamp format
		final Function mapper = o -> {
			// Invalid values show "-". Microseconds are converted to a microsecond time base and
			// shown as ticks. Seconds go through the formatter. Timecode converts to the common
			// frame time base from createFrameRate. The TIMEBASE_UNITS default shows the raw
			// ticks.
			final TimeValue tv = (TimeValue) o;
			if (!tv.isValid()) {
				return "-";
			} else if (cmbTimestampFormat.getSelectedItem() == TimeFormat.MICROSECONDS) {
				return String.valueOf(tv.convertTo(TimeBase.MICROSECONDS).ticks);
			} else if (cmbTimestampFormat.getSelectedItem() == TimeFormat.SECONDS) {
				return formatter.format(tv.toSeconds());
			} else if (cmbTimestampFormat.getSelectedItem() == TimeFormat.TIMECODE) {
				final Timecode tc =
						Timecode.ofTicks(createFrameRate(), tv.convertTo(createFrameRate()).ticks);
				return tc.format();
			}
			return String.valueOf(tv.ticks);
		};
		final DefaultTableRenderer decimalRenderer = new DefaultTableRenderer(
				((StringValue & Serializable) v -> (String) mapper.apply((TimeValue) v)));
		// Shows the first letter of the media type name, such as V for VIDEO.
		final DefaultTableRenderer typeRenderer = new DefaultTableRenderer(
				((StringValue & Serializable) v -> ((MediaType) v).name().substring(0, 1)));
		packetTable.getColumn(2).setCellRenderer(typeRenderer);
		packetTable.getColumn(3).setCellRenderer(decimalRenderer);
		packetTable.getColumn(4).setCellRenderer(decimalRenderer);
		packetTable.getColumn(5).setCellRenderer(decimalRenderer);
		// A true keyframe flag shows a check mark; false leaves the cell blank.
		packetTable.getColumn(8).setCellRenderer(
				new DefaultTableRenderer(
						((StringValue & Serializable) v -> (boolean) v ? "\u2713" : "")));
		// An offset of -1 means unknown and is shown as "-".
		packetTable.getColumn(9).setCellRenderer(
				new DefaultTableRenderer((StringValue & Serializable) v -> {
					final Long n = (Long) v;
					return n != -1L ? String.valueOf(n) : "-";
				}));
		final Highlighter striping =
				HighlighterFactory.createAlternateStriping(packetTable.getBackground(),
						new Color(70, 70, 70));
		// Red text marks impossible packet values by model column: a duration of zero or fewer
		// ticks, a negative size, or a bit rate of zero or less. Using model indices keeps these
		// checks correct when columns are hidden through the column control.
		final Highlighter invalid = new ColorHighlighter(
				(c, adapter) -> {
					int column = adapter.convertColumnIndexToModel(adapter.column);
					final Object value = adapter.getValue();
					if (column == 5) {
						return ((TimeValue) value).ticks <= 0;
					} else if (column == 6) {
						return (long) value < 0;
					} else if (column == 7) {
						return (long) value <= 0;
					}
					return false;
				}, null, Color.RED);
		// Yellow text marks a packet whose bit rate is below a tenth of, or above twice, its
		// stream's average bit rate. With an average of 4000000, values under 400000 or over
		// 8000000 are marked. The check is off while timebaseInfo is null.
		final Highlighter bitrateOutlier = new ColorHighlighter(
				(c, adapter) -> {
					int column = adapter.convertColumnIndexToModel(adapter.column);
					if (column == 7 && timebaseInfo != null) {
						int row = packetTable.convertRowIndexToModel(adapter.row);
						final Packet packet = packetModel.getElement(row);
						// The analysis keeps a packet's bits per second as its duration.
						final long bitRate = packet.getDuration();
						final long timebase = timebaseInfo.getStreamStatistics().stream()
								.filter(stats -> stats.getStream().equals(packet.getStream()))
								.mapToLong(StreamStats::getAverageBitrate).findFirst().orElse(0L);
						return bitRate < timebase / 10 || bitRate > timebase *
								2;
					}
					return false;
				}, null, Color.YELLOW);
		// For the same property a later highlighter wins, so red from invalid overrides yellow
		// from bitrateOutlier.
		packetTable.setHighlighters(
				new Highlighter[]{striping, bitrateOutlier, invalid});
		packetTable.setTransferHandler(new TableTransferHandler());
		packetTable.setRowFilter(packetFilter);
		// The filter object reads the check boxes when it runs, so setting it again makes the
		// table filter its rows anew after a box changes.
		ItemListener filterChange = e1 -> {
			packetTable.setRowFilter(packetFilter);
			LOG.debug("packet filter changed");
		};
		cbAudio.addItemListener(filterChange);
		cbVideo.addItemListener(filterChange);
		cbOther.addItemListener(filterChange);
		cbOnlyKeyframes.addItemListener(filterChange);
		// Double clicks on packet rows go to DoubleClickHandler, which gets the model and the
		// table.
		packetTable.addMouseListener(
				new DoubleClickHandler(this, packetModel, packetTable));
		panel.add(new JScrollPane(packetTable),
				"w 500, h 150, grow, push, span, wrap");
		// Frame columns in order: 0 frame, 1 stream, 2 type, 3 pts, 4 keyframe, 5 picture type, 6
		// size.
		final ItemTableModel frameModel =
				new ItemTableModel(this,
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Frame"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Stream"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Type"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Pts"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.KeyFrame"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.PicType"),
						getText("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Size"));
		final JXTable frameTable = new JXTable(frameModel);
		frameTable.getTableHeader().setReorderingAllowed(false);
		frameTable.setHighlighters(new Highlighter[]{striping});
		frameTable.getColumn(2).setCellRenderer(typeRenderer);
		frameTable.getColumn(3).setCellRenderer(decimalRenderer);
		// A null keyframe flag, like a null picture type in the next column, is shown as "-".
		frameTable.getColumn(4).setCellRenderer(
				new DefaultTableRenderer(
						((StringValue & Serializable) v -> (v != null) ?
								((boolean) v ? "\u2713" : "") : "-")));
		frameTable.getColumn(5).setCellRenderer(
				new DefaultTableRenderer(
						((StringValue & Serializable) v -> (v != null) ? ((FrameType) v).name() : "-")));
		// The main video stream, or null without technical metadata; it decides whether the
		// keyframe index below is built.
		final VideoStream vidStream =
				(this.technicalMetadata != null) ? this.technicalMetadata.getMainVideoStream() : null;
		frameTable.addMouseListener(new FrameMouseListener(this, frameModel, frameTable));
		panel.add(createLabelComponent(getText(
				"AVMetaDataPanel.Tabs.Analysis.Frames")),
				"gapRight 20, gapTop 20, split 4");
		JCheckBox cbFrameVideo =
				new JCheckBox(getText("Media.Video"));
		cbFrameVideo.setSelected(true);
		panel.add(cbFrameVideo, "span, split");
		JCheckBox cbFrameAudio =
				new JCheckBox(getText("Media.Audio"));
		cbFrameAudio.setSelected(true);
		panel.add(cbFrameAudio);
		JCheckBox cbOnlyKeyframes2 = new JCheckBox("Only Keyframes");
		cbOnlyKeyframes2.setSelected(false);
		panel.add(cbOnlyKeyframes2);
		panel.add(frameTable.getColumnControl(), "align right, gapTop 20, wrap");
		panel.add(new JScrollPane(frameTable),
				"w 500, h 150, grow, push, span, wrap");
		// install frame table row filter
		final MediaRowFilter filter2 =
				new MediaRowFilter(this, cbFrameAudio, cbFrameVideo,
						cbOnlyKeyframes2);
		// Same filtering pattern as the packet table, driven by the frame check boxes.
		frameTable.setRowFilter(filter2);
		ItemListener filterChange2 = e1 -> {
			frameTable.setRowFilter(filter2);
			LOG.debug("frame filter changed");
		};
		cbFrameAudio.addItemListener(filterChange2);
		cbFrameVideo.addItemListener(filterChange2);
		cbOnlyKeyframes2.addItemListener(filterChange2);
		frameTable.setTransferHandler(new TableTransferHandler());
		// Stream columns in order: 0 index, 1 type, 2 duration, 3 average, 4 minimum and 5 maximum
		// bit rate.
		final MediaInfoTableModel mediaInfoModel =
				new MediaInfoTableModel(
						this, getText("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Index"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Type"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Duration"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateAvg"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateMin"),
						getText(
								"AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateMax"));
		final JXTable mediaInfoTable = new JXTable(mediaInfoModel);
		mediaInfoTable.getTableHeader().setReorderingAllowed(false);
		mediaInfoTable.getColumn(1).setCellRenderer(typeRenderer);
		mediaInfoTable.getColumn(2).setCellRenderer(decimalRenderer);
		// Red text marks stream statistics that cannot be right: a negative duration or average
		// bit rate, or a minimum or maximum bit rate of zero or less.
		final Highlighter mediaInfoInvalid = new ColorHighlighter(
				(c, adapter) -> {
					int columnIndex = adapter.convertColumnIndexToModel(adapter.column);
					if (columnIndex == 2) {
						return ((TimeValue) adapter.getValue()).ticks < 0L;
					} else if (columnIndex == 3) {
						return (long) adapter.getValue() < 0L;
					} else if (columnIndex == 4) {
						return (long) adapter.getValue() <= 0L;
					} else if (columnIndex == 5) {
						return (long) adapter.getValue() <= 0L;
					}
					return false;
				}, null, Color.RED);
		// highlight stream durations that differ from the container info after a full-file analysis
		final Highlighter incomplete = new ColorHighlighter(
				(c, adapter) -> {
					// Applies only to column 2 and only while the entire-file option (-1) is
					// selected. The row is mapped from view to model index before its statistics
					// are looked up.
					int column = adapter.convertColumnIndexToModel(adapter.column);
					if (column == 2) {
						int viewIndex = mediaInfoTable.convertRowIndexToModel(adapter.row);
						final StreamStats streamInfo =
								mediaInfoModel.getElement(viewIndex);
						return (int) cbPacketLimit.getSelectedItem() == -1 &&
								!streamInfo.getTimebase().equals(
										streamInfo.getStream().getStartTime());
					}
					return false;
				}, null, Color.YELLOW);
		mediaInfoTable.setHighlighters(
				new Highlighter[]{striping, incomplete, mediaInfoInvalid});
		mediaInfoTable.setTransferHandler(new TableTransferHandler());
		panel.add(createLabelComponent("Streams"),
				"gapRight 20, gapTop 20");
		panel.add(mediaInfoTable.getColumnControl(), "align right, gapTop 20, wrap");
		panel.add(new JScrollPane(mediaInfoTable),
							"w 500, h 100, growx, span, wrap");
		// add keyframe index
		final long[] kfIndex =
				(vidStream != null) ? vidStream.getKeyFrameTimestamps() : null;
		// The keyframe index section appears only when the main video stream provides keyframe
		// timestamps.
		if (kfIndex != null) {
			panel.add(createLabelComponent("Keyframe Index"),
					new CC().gapTop("15").span().wrap());
			final ArrayTableModel<Long> indexModel = new ArrayTableModel<>("#", "TS");
			JXTable indexTable = new JXTable(indexModel);
			indexTable.getTableHeader().setReorderingAllowed(false);
			indexTable.setHighlighters(new Highlighter[]{striping});
			final TimeBase base = vidStream.getTimeBase();
			// One renderer, built from the shared time mapper and the stream's own time base,
			// serves both index columns.
			final TimeCellRenderer r = new TimeCellRenderer(this, mapper, base);
			for (int c = 0; c < indexTable.getColumnCount(); c++) {
				indexTable.getColumnModel().getColumn(c).setCellRenderer(r);
			}
			panel.add(new JScrollPane(indexTable),
							"w 500, h 100, growx, span");
			// Rows are filled only once, here, from the timestamp array.
			indexModel.appendRows(Longs.asList(kfIndex));
		}
		cbPacketLimit.addItemListener(
				e -> {
					// While an analysis is running, picking another limit starts nothing.
					if (progressBar.isVisible()) {
						return;
					}
					// Only the SELECTED event acts, so the DESELECTED event for the old item is
					// ignored. The three models and the previous analysis result are cleared
					// before the worker starts, which also switches off the bitrate outlier
					// highlighting.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						packetModel.clear();
						frameModel.clear();
						mediaInfoModel.clear();
						timebaseInfo = null;
						progressBar.setVisible(true);
						// start packet analysis
						new AnalysisWorker(this, cbPacketLimit, packetModel, frameModel,
								progressBar, mediaInfoModel)
								.execute();
					}
				});
		// The analysis content is wrapped in a borderless scroll pane inside a filling panel.
		JPanel result = new JPanel(new MigLayout("fill"));
		JScrollPane scroll = new JScrollPane(panel);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		result.add(scroll, "grow");
		result.setBorder(BorderFactory.createEmptyBorder());
		return result;
	}

	/**
	 * Seeks only when a player exists.
	 */
	public void setPlayerPosition(final TimeValue t) {
		if (this.player != null) {
			LOG.debug("setting player to {}", t);
			this.player.seek(t);
		}
	}

	/**
	 * Returns the frame time base shared by all video streams. If any two streams have different
	 * time bases, or there is no video stream, it falls back to 1/1000, a millisecond base.
	 * Without technical metadata the superclass decides.
	 */
	@Override
	protected TimeBase createFrameRate() {
		if (technicalMetadata != null) {
			TimeBase rate = null;
			int count = 0;
			for (VideoStream vidStream :
					technicalMetadata.getVideoStreams()) {
				TimeBase thisRate =
						vidStream.getFrameRate().getTimeBase();
				// The first stream sets the candidate, and the loop stops at the first stream
				// whose time base differs.
				if (count++ == 0) {
					rate = thisRate;
				} else if (!rate.equals(thisRate)) {
					// at least one stream is different
					rate = null;
					break;
				}
			}
			return rate != null ? rate : TimeBase.of(1L, 1000L);
		}
		return super.createFrameRate();
	}

	/**
	 * refreshes all UI elements that change depending on descriptive metadata
	 */
	@Override
	protected void refreshDescriptiveUi() {
		// Replaces the whole subclip list with the descriptive metadata's subclip markers, each
		// wrapped in a MediaItemModel. The bound table and the listener from buildSubclipsPanel
		// receive this as a list change.
		LOG.debug("updating descriptive metadata UI");
		super.refreshDescriptiveUi();
		LOG.debug("updating subclip panel");
		subclips.setAll(descriptiveMetadata.findMarkers(
				MarkerPredicates.byType("subclip"))
				.stream()
				.map(MediaItemModel::new)
				.collect(Collectors.toList()));
	}

	/**
	 * The left area of the panel is the overview built by buildOverviewPanel.
	 */
	@Override
	protected Component createLeftComponent() {
		return buildOverviewPanel();
	}
}
