/*
 * Builds the audio and video form of the metadata panel: a player area over a technical summary,
 * plus Keyframes, Subclips, Color, technical and analysis tabs, all filled from the item's
 * MediaContainer. The constructor stores its services, may create the color presenter, derives
 * playback capabilities and applies XDCAM metadata before it calls initLayout, so the overridden
 * builders find those fields set. The builders store the overview panel, overview container and
 * subclip model in fields that refresh, update and dispose read later. In the analysis tab,
 * packet, frame and stream tables share renderers and are cleared and refilled by a background
 * worker each time a packet count is chosen.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Function;
import com.google.common.primitives.Longs;

import de.lanteno.files.ByteSizeFormat;
import de.lanteno.content.IoSource;
import de.lanteno.files.FileType;
import de.lanteno.files.Timestamps;
import de.lanteno.files.local.LocalFiles;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.analysis.MediaAnalysis;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.media.av.analysis.StreamStatistics;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.PictureType;
import de.lanteno.media.av.info.TrackDefaults;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerFilters;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.xdcam.XdcamMetadataReader;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.playback.PlaybackResult;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.mediatool.actions2.PlayerController;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.ArrayTableModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ValueLabel;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.transfer.TableTransferHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media-specific metadata panel. Most of its widgets are built by the overridden create and add
 * methods, and the fields they store are reused later by refresh, update and dispose.
 */
@SuppressWarnings("serial")
public class AVMetaDataPanel extends MetaDataPanel<MediaContainer> {

	/**
	 * Feature toggle that enables the analysis tab of the meta data panel.
	 */
	private static final long ANALYSIS_FEATURE = 5002L;

	/**
	 * Passed as the tooltip argument of insertTab or addTab. The visible tab titles come from
	 * Resources.
	 */
	private static final String SUBCLIPS_TAB = "Subclips";

	private static final String KEYFRAMES_TAB = "Keyframes";

	private static final String COLOR_TAB = "Color";

	/**
	 * Base thumbnail size of 146 by 82. getThumbnailSize scales it for the main video track, and
	 * the subclip table takes its row height and column widths from the result.
	 */
	static final Dimension2 THUMBNAIL_SIZE = new Dimension2(146, 82);

	public static final int DEFAULT_TAB_INDEX = 2;
	
	private final Color inactiveTextColor = UIManager
			.getColor("textInactiveText");

	/**
	 * getRGB packs alpha, red, green and blue. For an opaque colour toHexString gives eight
	 * digits, and substring(2) drops the alpha pair, so 0xFF808080 becomes "808080".
	 */
	final String inactiveTextColorHex = Integer.toHexString(
			inactiveTextColor.getRGB()).substring(2);

	/**
	 * Created in createOverviewContainer. updateOverview, clearOverview and refreshTechnicalUI use
	 * it after that.
	 */
	private PlayerPanel overviewPanel;

	final PlayerService mediaController;
	
	/**
	 * Set only by buildSubclipsPanel, so it is non-null exactly when addTabs inserted the
	 * Keyframes and Subclips tabs. refreshTechnicalUI and updateDescriptiveUI test it before they
	 * touch those tabs.
	 */
	SubclipTableModel subclipTableModel;

	final EventBus sessionContext;
	    
	final PresetManager metaDataProvider;

	final AppStorage preferences;

	static final Logger LOG = LoggerFactory
			.getLogger(AVMetaDataPanel.class);

	final PlaybackResult metaDataHelper;

	/**
	 * onMarkerEdited and setPlayerPosition check it for null before use. clear() dereferences it
	 * directly.
	 */
	PlayerController playerPanel;

	/**
	 * Holds a JSplitPane when video is playable and a plain JPanel otherwise. getDefaultTab and
	 * removeAt act only in the split-pane case.
	 */
	private JComponent overviewComponent;

	/**
	 * Stays null unless the constructor found a main video track and histogram acceleration
	 * support. addTabs and dispose both check for null.
	 */
	ColorPanelPresenter colorPanel;

	/**
	 * Analysis result read by the packet bitrate highlighter, which does nothing while this is
	 * null. Each new run started from the packet-count box sets it back to null first.
	 */
	MediaAnalysis frameIndex;
	
	static AtomicInteger instanceCounter = new AtomicInteger();
	
	/**
	 * One listener instance is shared by the tab pane, the subclip table, the overview container
	 * and the technical content panel.
	 */
	MouseAdapter mouseHandler = new FocusOnPressListener(this);
    /**
     * Handed to the settings and convert buttons built in createTechnicalSummary.
     */
    PopupMenuListener popupListener = new PopupFocusRestorer(this);
	
	/**
	 * Created on first use by getItems.
	 */
	private ItemActions analysisController;
	
    /**
     * The fields below must be assigned before initLayout, because the builders that run from it
     * read metaDataHelper, colorPanel and preferences.
     */
    public AVMetaDataPanel(SwingApplication app, FeatureToggles defaultContext, PlaybackSupportChecker helperFactory, MediaManager mediaManager, 
            SchedulerService scheduler, EventBus context, MediaCache cache, MetadataStore store, PlayerService mediaServices, PresetManager metaDataProvider, AppStorage preferences, ViewItem mediaRef) {
        super(app, defaultContext, helperFactory, mediaManager, scheduler, context, cache, store, mediaRef);
        this.metaDataProvider = metaDataProvider;
        this.sessionContext = context;
        this.mediaController = mediaServices;
        this.preferences = preferences;

        // The Color tab needs technical data, a main video track and histogram acceleration. If
        // any is missing, colorPanel stays null and no Color tab is added.
        if (this.technicalData != null && technicalData.getMainVideoTrack() != null && HistogramAccelerator.isSupported()) {
            this.colorPanel = new ColorPanelPresenter(technicalData.getMainVideoTrack(), SwingClientFactory.getInstance().getView());
        }

        // Decides through isVideoPlayable whether createOverviewContainer builds a split pane or a
        // stacked panel.
        this.metaDataHelper = helperFactory.analyze(this.mediaItem);
        
        setTransferHandler(new ClipTransferHandler(this));
        
        // import XDCAM metadata if available
        try {
            // applyMetadata returns true when it changed the item, and only then is a modification
            // published to the media manager. Any exception is logged, and construction goes on
            // without the XDCAM data.
            if (XdcamMetadataReader.applyMetadata(this.mediaItem)) {
                MediaEventUtils.publishModification(mediaManager, this.mediaItem, LOG);
            }
        } catch (Exception e) {
            LOG.warn("Error importing XDCAM metadata", e);
        }

        // Runs last, after every field the layout callbacks may read has been set.
        super.initLayout(this);

        // Reacts when this panel is hidden.
        addComponentListener(new PanelHiddenListener(this));
    }



    @Override
    public void dispose() {
    	// Deactivates the player overview, then disposes the color presenter if there is one, and
    	// finally lets the base class release its own resources.
    	clearOverview();
        if (this.colorPanel != null) {
        	this.colorPanel.dispose();
        }
        super.dispose();
    }
    
    public PlayerController getPlayerController() {
        return this.playerPanel;
    }
    
    @Override
    protected Timestamp2 clear() {
        // Returns the player's current playhead position. Nothing is reset here.
        return this.playerPanel.getPlayheadPosition();
    }
    
    public ItemActions getItems() {
        // Built once and cached, using holders from the base class, so every button made through
        // getItems shares one ItemActions.
        if (this.analysisController == null) {
        	this.analysisController = new ItemActions(this.metaDataHolder, this.metaDataHelper, this, this.actionFactory, this.metaDataProvider, this.context);
        }
        return this.analysisController;
    }

    @Override
    public int getDefaultTab() {
        // Returns the split pane's divider location in pixels, or -1 when the overview is the
        // non-split panel used for non-playable media.
        return this.overviewComponent instanceof JSplitPane ? ((JSplitPane) this.overviewComponent).getDividerLocation() : -1;
    }
    
    @Override
    public void removeAt(int index) {
        // The argument is applied as a divider location in pixels. Without a split pane the call
        // does nothing.
        if (this.overviewComponent instanceof JSplitPane) {
            ((JSplitPane) this.overviewComponent).setDividerLocation(index);
        }
    }
    
    public void updateOverview(PlaybackItem item) {
        this.overviewPanel.activate(item);
    }
    public void clearOverview() {
        this.overviewPanel.deactivate();
    }
    
	@Override
	protected void addTabs(JTabbedPane metaDataTabPanel) {
	    // Base tabs are added first, so the indices 1 and 2 used below are positions among those
	    // tabs.
	    super.addTabs(metaDataTabPanel);
	    
	    metaDataTabPanel.addMouseListener(mouseHandler);
	    
	    // Decides whether the Keyframes and Subclips tabs start enabled. refreshTechnicalUI checks
	    // it again later.
	    boolean pluginsEnabled = this.pluginSupport.isEnabled(this.mediaItem);
	    
	    // Made even when no keyframe tab is inserted, because TabChangeListener is always given
	    // this pane.
	    JPanel pane = createTabPanel();
	    pane.setName("keyframes");
	    
	    // Keyframe and subclip tabs need technical data whose format supports video and a main
	    // video track.
	    boolean hasKeyframePane = this.technicalData != null && technicalData.getFormat().supports(MediaType.VIDEO) && technicalData.getMainVideoTrack() != null;
        
	    if (hasKeyframePane) {
	        metaDataTabPanel.insertTab(Resources
	                .getString("AVMetaDataPanel.Tabs.Keyframes.Title"),
	                null, pane, KEYFRAMES_TAB, 1);
            // Inserting at 1 pushes the tab that was there to the right. Subclips is then inserted
            // at 2, directly after Keyframes.
            metaDataTabPanel.setEnabledAt(1, pluginsEnabled);
        
            JPanel subclipPanel = buildSubclipsPanel();
            subclipPanel.setName("subclips");
            metaDataTabPanel.insertTab(Resources
                    .getString("AVMetaDataPanel.Tabs.Subclips.Title"),
                    null, subclipPanel, SUBCLIPS_TAB, 2);
            // Uses the same plugin result as the Keyframes tab, so both tabs are always enabled or
            // disabled together.
            metaDataTabPanel.setEnabledAt(2, pluginsEnabled);
        }
        
        if (this.colorPanel != null) {
        	// Appended at the end, after any Keyframes and Subclips tabs.
        	metaDataTabPanel.addTab(Resources.getString("AVMetaDataPanel.Tabs.Color.Title"), null, (Component)this.colorPanel.getView(), COLOR_TAB);
        }

        metaDataTabPanel.addChangeListener(new TabChangeListener(this, metaDataTabPanel, pane));
    }

    private JPanel buildSubclipsPanel() {
        // Zero insets with fill let the scroll pane take all the space of the tab.
        JPanel panel = new JPanel(new MigLayout("fill, insets 0 0 0 0"));
        
        // Assigning the field here is what tells refreshTechnicalUI and updateDescriptiveUI that
        // the subclip tabs exist.
        final SubclipTableModel model = this.subclipTableModel = new SubclipTableModel();
        final JXTable table = new JXTable(model);
        
        table.setBorder(BorderFactory.createEmptyBorder());
        
        final Dimension2 dim = getThumbnailSize();
        // Each row is exactly one thumbnail high.
        table.setRowHeight(dim.getHeight());
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_LAST_COLUMN);
        
        final ThumbnailCellRenderer thumbnailRenderer = new ThumbnailCellRenderer(this);
        // Adds a 4-pixel margin. With the unscaled 146-pixel width, columns 0 and 1 are 150 pixels
        // wide.
        final int tw = dim.getWidth()+4;
        // Columns 0 and 1 are pinned to the thumbnail width, and AUTO_RESIZE_LAST_COLUMN gives any
        // extra width to the last column.
        table.getColumnModel().getColumn(0).setPreferredWidth(tw);
        table.getColumnModel().getColumn(0).setMaxWidth(tw);
        table.getColumnModel().getColumn(1).setPreferredWidth(tw);
        table.getColumnModel().getColumn(1).setMaxWidth(tw);
        // Every column, text ones included, uses the same thumbnail renderer instance.
        for (int i = 0; i < table.getColumnCount(); i++) {
            LOG.debug("setting renderer for column {}", i);
            table.getColumnModel().getColumn(i).setCellRenderer(thumbnailRenderer);
        }
        
        // The subclip listener handles the table's own clicks, and the shared mouseHandler is
        // added as well.
        table.addMouseListener(new SubclipTableMouseListener(this, table));
        table.addMouseListener(this.mouseHandler);
        
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        panel.add(scrollPane, "grow");
        
        return panel;
    }

    final Dimension2 getThumbnailSize() {
        // With no technical data or no main video track, the unscaled 146 by 82 size is returned.
        VideoTrack v = technicalData == null ? null : technicalData.getMainVideoTrack();
        
        // Scales the base size by the main video track's decode time base.
        return v == null ? THUMBNAIL_SIZE : THUMBNAIL_SIZE.scaledTo(v.getDecodeTimeBase());
    }

    /**
     * Needs technicalData to be non-null, because it is dereferenced without a check.
     */
    final Timestamp2 getVideoFrameRate() {
    	VideoTrack v = this.technicalData.getMainVideoTrack();
    	// The frame rate is returned only for an interlaced main video track in a format that
    	// supports video. Any other case gives Timestamp2.ZERO.
    	boolean isMov = v != null && v.isInterlaced() && this.technicalData.getFormat().supports(MediaType.VIDEO);
        return isMov ? v.getFrameRate().toTimestamp() : Timestamp2.ZERO;
    }
    
    @Override
    protected boolean hasAnalysisTab() {
        // The analysis tab is shown only when the feature toggle ANALYSIS_FEATURE is enabled in
        // the base context.
        return this.context.isEnabled(ANALYSIS_FEATURE);
    }

    @Override
    protected boolean hasMarkers() {
        return true;
    }
    
    @Override
    protected void onMarkerEdited(Marker2 marker) {
        LOG.debug("jumping to marker {}", marker);
        // With no player controller the edit is only logged. Otherwise the player seeks to the
        // marker and focus returns to this panel so keyboard handling continues.
        if (this.playerPanel != null) {
            this.playerPanel.seekToMarker(marker);
            requestFocusInWindow();
        }
    }
    	    
    @Override
    protected boolean hasTechnicalTab() {
        return true;
    }
    
    private JPanel createTabPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, fill"));
        // Background level 2 of the theme palette.
        p.setBackground(ThemeConstants.LEVEL_COLORS[2]);
        return p;
    }
    
    protected final JComponent createOverviewContainer() {
        
        // Playable video gets a vertical split with the player on top and the technical panel
        // below. Otherwise both are stacked in a single-column panel.
        if (this.metaDataHelper.isVideoPlayable()) {
            final JSplitPane k = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
            this.overviewComponent = k;
            k.setBorder(BorderFactory.createEmptyBorder());
            k.addMouseListener(mouseHandler);

        	// A zero divider size hides the drag handle. A resize weight of 1.0 gives all extra
        	// height to the player, so the technical panel keeps its height.
        	k.setDividerSize(0);
            k.setResizeWeight(1.0);
            
            this.overviewPanel = new PlayerPanel(this);
            k.setTopComponent(this.overviewPanel);
            
            // Both layouts set a minimum of 545 by 235. Insets are 0 inside the split pane and 10
            // in the stacked panel.
            this.technicalPanel = new JPanel(new MigLayout("inset 0, wmin 545, hmin 235, fill, top left, aligny top"));
        	k.setBottomComponent(this.technicalPanel);

            LOG.debug("Overview panel preferred size {}",
        			this.overviewComponent.getPreferredSize());
        	LOG.debug("Overview panel min size {}", this.overviewComponent.getMinimumSize());
        }
        else {
        	// A single column, grown and filled, so the player and the technical panel take full
        	// width one above the other.
        	JPanel container = new JPanel(new MigLayout("insets 0, wrap 1", "[grow,fill]"));
        	this.overviewComponent = container;
            container.setBorder(BorderFactory.createEmptyBorder());
            container.addMouseListener(mouseHandler);
        	
            this.overviewPanel = new PlayerPanel(this);
            container.add(this.overviewPanel);
        	
            this.technicalPanel = new JPanel(new MigLayout("inset 10, wmin 545, hmin 235, fill, top left, aligny top"));
        	container.add(this.technicalPanel);
            
            LOG.debug("Overview panel preferred size {}",
        			container.getPreferredSize());
        	LOG.debug("Overview panel min size {}", container.getMinimumSize());
        }
        return this.overviewComponent;
    }
    
    @Override
    protected final Component createTechnicalSummary() {
    	
        LOG.debug("buildOverviewTechnicalMetaDataPanel, {}", this.technicalData);
        // Three columns: labels with a minimum width of LayoutConstants.totalSize(2), a growing
        // value column, and a column for the action buttons.
        final JPanel p = new JPanel(new MigLayout("fillx, insets 8 8 8 8, gap 10 5", "["+LayoutConstants.totalSize(2)+":][grow][]", "13[]4[]5"));
        
        // An exception at any step is logged and the rows added so far are returned, so a bad item
        // gives a partial summary, not a failed panel.
        try {
        CC growx = new CC().growX();
        CC wrap = new CC().wrap();
        // Spans the value and button columns, then ends the row.
        CC twoWrap = new CC().wrap().span(2);
        
        p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.File")), UI.rightAlignConstraints());
        // Holds the file name, whose tooltip is the absolute path, next to the show-in-finder
        // button.
        JPanel x = new JPanel(new MigLayout("insets 0, gap 5"));
        // The media item must be a IoSource; otherwise the cast fails and the catch below ends
        // the summary.
        File file = LocalFiles.fileOf((IoSource) this.mediaItem);
        JComponent filename = new ValueLabel(file.getName());
        filename.setToolTipText(file.getAbsolutePath());
        x.add(filename, "gaptop 1, gapbottom 1");
        x.add(getItems().createShowInFinderButton());
        p.add(x, growx);
        
        JPanel f = new JPanel(new MigLayout("insets 0"));
        f.add(getItems().createSettingsButton(this.popupListener));
        f.add(getItems().createConvertButton(this.popupListener));
        // The settings and convert buttons span the File and File Size rows and sit in the third
        // column at y 8.
        p.add(f, "spany 2, ay top, y 8, wrap");

        p.add(UI.createFieldLabel(Resources
        		.getString("AVMetaDataPanel.Overview.Labels.FileSize")),
        		UI.rightAlignConstraints());
        // getPath() supplies the byte count. The label shows the two-decimal formatted size
        // followed by the exact count, so 1536 ends in " (1536 bytes)".
        long fileSize = this.mediaItem.getPath();
        p.add(new ValueLabel(ByteSizeFormat.of(fileSize).format(fileSize, 2)+" ("+String.valueOf(fileSize)+" bytes)"), wrap);

        p.add(UI.createFieldLabel(Resources
    		.getString("AVMetaDataPanel.Overview.Labels.LastModifiedTimestamp")),
    		UI.rightAlignConstraints());
    		// getLibraryStatus supplies the modification date. Timestamps.UNSET_DATE is shown as
    		// "--", and other dates use java.sql.Timestamp's yyyy-mm-dd hh:mm:ss.fffffffff form.
    		Date date = this.mediaItem.getLibraryStatus();
    		String modified = !Timestamps.UNSET_DATE.equals(date) ? new Timestamp(
    				date.getTime()).toString() : "--";
    		p.add(new ValueLabel(modified), twoWrap);

    		p.add(UI.createFieldLabel(Resources
    				.getString("AVMetaDataPanel.Overview.Labels.CreatedTimestamp")),
    				UI.rightAlignConstraints());
    		// The created date comes from the item's Timestamps metadata. Any exception here, such
    		// as a failed cast, ends the summary through the catch.
    		date = (Date) this.mediaItem.getMetadata(Timestamps.class)
    				.getValue().getDate();
    		String created = !Timestamps.UNSET_DATE.equals(date) ? new Timestamp(date.getTime())
    				.toString() : "--";

    		p.add(new ValueLabel(created), twoWrap);

    		if (this.technicalData != null) {
	    		// A positive getSize() is shown as epoch milliseconds under the acquisition label.
	    		// Zero or a negative value means no row.
	    		if (this.technicalData.getSize() > 0) {
	                p.add(UI.createFieldLabel(Resources
	                		.getString("AVMetaDataPanel.Overview.Labels.acquisitionTimestamp")),
	                		UI.rightAlignConstraints());
	                String acquisitionDate = new Timestamp(
	                		technicalData.getSize()).toString();

	                p.add(new ValueLabel(acquisitionDate),
	                		twoWrap);
	            }
	    		
	    		// hardware
	    		String h = this.technicalData.getPath();
	    		// The encoding software or hardware row appears only when the container reports a
	    		// value.
	    		if (h != null) {
	    		    p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.EncodingSoftOrHardware")), UI.rightAlignConstraints());
	    		    p.add(new ValueLabel(h), twoWrap);
	    		}
	    		
	    		// Video labels get " #1", " #2" and so on only when there is more than one video
	    		// track.
	    		boolean labelledVideo = this.technicalData.getVideoTracks().size() > 1; 
	    		// One time base serves the duration timecode. getTimeBase falls back to
	    		// milliseconds when the video tracks differ.
	    		TimeBase base = getTimeBase();
	            p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.FileFormat")), UI.rightAlignConstraints());
	            p.add(new ValueLabel(technicalData.getFormat().getName()), twoWrap);
	            p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.Duration")), UI.rightAlignConstraints());
	            // getStartTime() supplies the duration. Null shows "Unknown", and the bitrate row
	            // below then shows "Unknown" as well.
	            Timestamp2 durationSeconds = technicalData.getStartTime();
	
	            if (durationSeconds != null) {
                    Timecode duration = Timecode.ofSeconds(base, durationSeconds.getSeconds());
                    // The duration is formatted as a timecode, with drop-frame notation when the
                    // stored "useDropFrame" preference is set.
                    p.add(new ValueLabel(duration.format(this.preferences.getDataStore().getBoolean("useDropFrame"))), twoWrap);
	            }
	            else {
	                p.add(new ValueLabel(Resources.getString("Unknown")), twoWrap);
	            }
	            
	            // A single track with a known bitrate gives no total bitrate row. Several tracks,
	            // or one track reporting -1, do get the row.
	            if (this.technicalData.getTracks().size() > 1
	            		|| this.technicalData.getTracks().get(0).getBitrate() == -1) {
		            p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.TotalBitRate")), UI.rightAlignConstraints());
		            long bitrate = technicalData.getBitrate();
		            // Shows "Unknown" when the duration is null or the container bitrate is -1.
		            p.add(new ValueLabel(durationSeconds != null && bitrate != -1 ? MediaFormat.formatBitrate(bitrate) : Resources.getString("Unknown")), twoWrap);
	            }
	            
    	        // A timecode from the descriptive metadata takes precedence. Otherwise the
    	        // container's getDuration() timecode is used, and null on both sides means no row.
    	        Timecode timecode = this.metaData != null && this.metaData.getTimecode() != null ? this.metaData.getTimecode() : technicalData.getDuration();
                if (timecode != null) {
                    p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Overview.Labels.smpteTimecode")), UI.rightAlignConstraints());
                    p.add(new ValueLabel(timecode.toString()), twoWrap);
                }
                
	            if (this.technicalData.getFormat().supports(MediaType.VIDEO)) {
		            
		            // Starts at 1 and is advanced only when labels are numbered.
		            int videoTrack = 1;
		            
		            // Runs only when the container format supports video, and lists one row per
		            // video track.
		            for (VideoTrack v : this.technicalData.getVideoTracks()) {
		                p.add(UI.createFieldLabel(
		                        Resources.getString("AVMetaDataPanel.Overview.Labels.Video")+(labelledVideo ? " #"+videoTrack++ : "")),
		                        UI.rightAlignConstraints());
		                p.add(new ValueLabel(MediaFormat.formatVideoTrack(v)), twoWrap);
		            }
	            }
	            
	            int at = this.technicalData.getAudioTracks().size();
	            boolean labelledAudio = at > 1;
                // More than two audio tracks are folded into one row, so long track lists do not
                // flood the summary.
                if (at > 2) {
                    String label = null;
                    String prev = null;
                    // label keeps the first track's text while every later text matches it. The
                    // first mismatch sets it to null, and it stays null because nothing equals
                    // null. Texts A, A, A give "3 tracks, A", and A, B, A give "3 tracks,
                    // different specs".
                    for (AudioTrack a : this.technicalData.getAudioTracks()) {
                        String fmtn = MediaFormat.formatAudioTrack(a);
                        if (prev == null) {
                            label = fmtn;
                        }
                        else if (!fmtn.equals(label)) {
                            label = null;
                        }
                        prev = fmtn;
                    }
                    // This fallback text is a literal and is not looked up in Resources.
                    if (label == null) label = "different specs";
                    p.add(UI.createFieldLabel(
                            Resources.getString("AVMetaDataPanel.Overview.Labels.Audio")),
                            UI.rightAlignConstraints());
                    p.add(new ValueLabel(at + " tracks, " + label), twoWrap);
                }
                else {
                    
                    // One or two audio tracks get one row each, numbered only when there are two.
                    int audioCnt = 1;
                    
    	            for (AudioTrack atrack : this.technicalData.getAudioTracks()) {
    	                p.add(UI.createFieldLabel(
    	                        Resources.getString("AVMetaDataPanel.Overview.Labels.Audio")+(labelledAudio ? " #"+audioCnt++ : "")),
    	                        UI.rightAlignConstraints());
    	                p.add(new ValueLabel(MediaFormat.formatAudioTrack(atrack)), twoWrap);
    	            }
                }
    		} else {
                // Without technical data, only the file type description is shown.
                FileType d = this.mediaItem.getMediaSource();
                p.add(UI.createFieldLabel(Resources.getString("File.FileType")), UI.rightAlignConstraints());
                p.add(new ValueLabel(d.getDescription()), twoWrap);
    		}
        }
        catch (Exception e) {
        	LOG.error("Error building overview panel for " + this.mediaItem, e);
        }
        
        return p;
    }
    
    @Override
    protected void refreshTechnicalUI() {
        // Technical data must be present both for the player UI rebuild and for enabling the
        // subclip tabs.
        boolean ok = this.technicalData != null;

        if (ok && this.overviewPanel != null) {
            this.overviewPanel.rebuildUi();
        }

        // Tabs 1 and 2 are the Keyframes and Subclips positions chosen in addTabs. They are
        // toggled by index here, so moving those tabs changes which ones this affects. They are
        // toggled only when addTabs inserted them, and the plugin check made there still applies.
        if (this.subclipTableModel != null) {
            // The tabs are enabled only when technical data exists and plugin support accepts the
            // item.
            boolean enabled = ok && this.pluginSupport.isEnabled(this.mediaItem);
            this.tabs.setEnabledAt(1, enabled);
            this.tabs.setEnabledAt(2, enabled);
        }
        
        // The subclip tabs are updated first, then the base class refreshes its parts.
        super.refreshTechnicalUI();
    }

    @Override
    protected final Component createTechnicalContent() {
    	
        LOG.debug("buildTechnicalMetaDataPanel");
        // Two columns: labels that do not grow, and values with a minimum width of 10 that take
        // the extra width.
        final JPanel tmp = new JPanel(new MigLayout("insets 10, fillx, top left, wrap 2", "[growprio 0][10:, growprio 100]"));
        tmp.addMouseListener(this.mouseHandler);
        
        if (this.technicalData != null) {
	        int trackNum = 0;
	        // trackNum counts shown tracks only, so in a MOV with video, tmcd and audio tracks the
	        // titles read #1 and #2.
	        for (MediaTrack base : this.technicalData.getTracks()) {
	            
	            // MOV timecode tracks, with FourCC "tmcd", are left out of the technical tab.
	            if (this.technicalData.getFormat().equals(ContainerFormat.MOV) && FourCC.fromString("tmcd").equals(base.getFormat())) {
	                continue;
	            }
	            
	            tmp.add(Box.createVerticalStrut(5), "wrap");
	    	    tmp.add(SwingHelper.addPreferredHeight(new JLabel(Resources
	    	            .getString("AVMetaDataPanel.Tabs.Technical.Track.Title") + " #"
	    	            + (trackNum++ + 1)), 1), "wrap");
	    	    
	            tmp.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Tabs.Technical.Track.Labels.Type")), UI.rightAlignedLabelConstraints());
	            // The resource key is "MediaType_" followed by the track's media type.
	            tmp.add(new ValueLabel(Resources.getString("MediaType_"+base.getMediaType())));
	            
                tmp.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Tabs.Technical.Track.Labels.Codec")), UI.rightAlignedLabelConstraints());
                tmp.add(new ValueLabel(MediaFormat.formatCodecName(base)));
	                                    
	            if (base instanceof VideoTrack) {	        
	                VideoTrack track = (VideoTrack) base;
	                
	                tmp.add(UI.createFieldLabel(Resources
	                        .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.FrameRate")),
	                        UI.rightAlignedLabelConstraints());
	                FrameRate fps = track.getFrameRate(); 
	                // Under the frame-rate label, the text comes from formatVideoResolution called
	                // with the frame rate and the scan type.
	                tmp.add(new ValueLabel(MediaFormat.formatVideoResolution(fps, track.getScanType())));
                    
	                // The scan type row is added only for tracks that are not progressive.
	                if (!ScanType.PROGRESSIVE.equals(track.getScanType())) {
    	                tmp.add(UI.createFieldLabel(Resources
    	                        .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.ScanType")),
    	                        UI.rightAlignedLabelConstraints());
    	                tmp.add(new ValueLabel(Resources.getString("ScanType_"+track.getScanType())));
	                }
	                
	                tmp.add(UI.createFieldLabel(Resources
	                        .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.Size")),
	                		UI.rightAlignedLabelConstraints());
	                
	                // Fills the Size row from getProfile() and getLevel(), so 1920 and 1080 read
	                // "1920 x 1080".
	                tmp.add(new ValueLabel(String.format("%d x %d",
	                		track.getProfile(), track.getLevel())));
	                
	                // Different decode and display time bases give two rows, display aspect ratio
	                // and pixel aspect ratio. Equal ones give a single aspect ratio row built from
	                // the display time base.
	                if (!track.getDecodeTimeBase().equals(track.getDisplayTimeBase())) {
    	                tmp.add(UI.createFieldLabel(Resources
    	                        .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.DisplayAspectRatio")),
    	                		UI.rightAlignedLabelConstraints());
    	                
    	                tmp.add(new ValueLabel(AspectRatio.fromSize(track.getDecodeTimeBase()).toDisplayString()));
    
    	                tmp.add(UI.createFieldLabel(Resources
    	                        .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.PixelAspectRatio")),
    	                		UI.rightAlignedLabelConstraints());
    	                
    	                tmp.add(new ValueLabel(MediaFormat.formatAspectRatio(track.getTimeBase())));
	                }
	                else {
    	                tmp.add(UI.createFieldLabel(Resources
                                .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.AspectRatio")),
                                UI.rightAlignedLabelConstraints());
                        
                        tmp.add(new ValueLabel(AspectRatio.fromSize(track.getDisplayTimeBase()).toDisplayString()));
	                }
	                
                    // Rotation is shown only when the angle is not exactly zero.
                    if (track.getRotationAngle() != 0.0F) {
                        tmp.add(UI.createFieldLabel(Resources
                                .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.RotationAngle")),
                                UI.rightAlignedLabelConstraints());
                        tmp.add(new ValueLabel(MediaFormat.formatDegrees(track
                                .getRotationAngle())));
                    }
                    
                    tmp.add(UI.createFieldLabel(Resources
                            .getString("AVMetaDataPanel.Tabs.Technical.VideoTrack.Labels.PixelFormat")),
                            UI.rightAlignedLabelConstraints());
                    tmp.add(new ValueLabel(
                            MediaFormat.formatContainerName((track
                                    .getPixelFormat()))));
                    
                    // values missing in the track are filled in heuristically and marked as such
                    VideoTrack filled = TrackDefaults.fillDefaults(track);
                    // Appended to a colour value taken from the filled copy when the original
                    // track lacks that value, so the user can tell guessed values from reported
                    // ones.
                    String sourceAppend = " (" + Resources.getString("MetaData.Source.Heuristics").toLowerCase()+")";
                    
	                // Only the colour matrix key uses getCode(). Primaries, transfer
	                // characteristics and range build their keys from the enum name().
	                ColorMatrix matrix = filled.getColorMatrix();
                    if (matrix != null) {
                        tmp.add(UI.createFieldLabel(Resources
                                .getString("Color.Matrix")),
                                UI.rightAlignedLabelConstraints());
                        
                        String matrixName = Resources.getString("Color.Matrix."+matrix.getCode());
                        
                        if (track.getColorMatrix() == null) {
                            matrixName += sourceAppend;
                        }
                        
                        tmp.add(new ValueLabel(matrixName));
                    }

                    // The primaries come from the filled track's getAspectRatio(), and the
                    // original track's getAspectRatio() decides whether the heuristics suffix is
                    // added.
                    ColorPrimaries primaries = filled.getAspectRatio();
                    if (primaries != null) {
                        tmp.add(UI.createFieldLabel(Resources.getString("Color.Primaries")), UI.rightAlignedLabelConstraints());
                        
                        String primariesName = Resources.getString("Color.Primaries." + primaries.name());
                        
                        if (track.getAspectRatio() == null) {
                            primariesName += sourceAppend;
                        }
                        
                        tmp.add(new ValueLabel(primariesName));
                    }
                    
                    // Taken from getChromaFormat() on the filled track, and the same getter on the
                    // original track decides the suffix.
                    ColorSpace transferCharacteristics = filled.getChromaFormat();
                    if (transferCharacteristics != null) {
                        tmp.add(UI.createFieldLabel(Resources.getString("Color.TransferCharacteristics")), UI.rightAlignedLabelConstraints());
                        
                        String transferCharacteristicsName = Resources.getString("Color.TransferCharacteristics." + transferCharacteristics.name());
                        
                        if (track.getChromaFormat() == null) {
                            transferCharacteristicsName += sourceAppend;
                        }
                        
                        tmp.add(new ValueLabel(transferCharacteristicsName));
                    }
                    
	                // A null range, even after filling, means no row.
	                ColorRange3 range = filled.getColorRange();
	                if (range != null) {
	                    tmp.add(UI.createFieldLabel(Resources.getString("Color.Range")), UI.rightAlignedLabelConstraints());
	                    
	                    String rangeName = Resources.getString("Color.Range." + range.name());
	                    
	                    if (track.getColorRange() == null) {
	                        rangeName += sourceAppend;
	                    }
	                    
	                    tmp.add(new ValueLabel(rangeName));
	                }

	            } else if (base instanceof AudioTrack) {
	                AudioTrack track = (AudioTrack) base;
	                
	                tmp.add(UI.createFieldLabel(Resources
	                        .getString("AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.SampleRate")),
	                        UI.rightAlignedLabelConstraints());
	                // The sample rate is followed by the localized Hz unit.
	                tmp.add(new ValueLabel(String.valueOf(track.getSampleRate())+" "+Resources.getString("Units.Hz")));

	                // Bits per sample are shown only when the audio codec is known and reports a
	                // positive value.
	                if (track.getAudioCodec() != null && track.getAudioCodec().getBitsPerSample() > 0) {
	                    tmp.add(UI.createFieldLabel(Resources
	                            .getString("AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.BitsPerSample")),
	                            UI.rightAlignedLabelConstraints());
	                    tmp.add(new ValueLabel(String.valueOf(track.getAudioCodec().getBitsPerSample())));
	                }

	                tmp.add(UI.createFieldLabel(Resources
	                        .getString("AVMetaDataPanel.Tabs.Technical.AudioTrack.Labels.ChannelLayout")),
	                        UI.rightAlignedLabelConstraints());
	                // The channel layout row shows the name of the track's sample format.
	                tmp.add(new ValueLabel(String.valueOf(track.getSampleFormat().getName())));

	            }
	            
                tmp.add(UI.createFieldLabel(Resources
                        .getString("AVMetaDataPanel.Tabs.Technical.Track.Labels.BitRate")),
                        UI.rightAlignedLabelConstraints());
                // A bitrate of -1 is shown as "Unknown".
                tmp.add(new ValueLabel(base.getBitrate() != -1 ? MediaFormat.formatBitrate(base.getBitrate()) : Resources.getString("Unknown")));
                
                // The offset is the track's getDuration() zeroed in against the container's end
                // time.
                Timestamp2 offset = base.getDuration().zeroIn(this.technicalData.getEndTime());
                
                // Offsets under one millisecond are hidden, so 0.0004 s shows no row and 0.04 s
                // does.
                if (offset.getSeconds() >= 0.001) {
                    tmp.add(UI.createFieldLabel(Resources
                            .getString("AVMetaDataPanel.Tabs.Technical.Track.Labels.StartOffset")),
                            UI.rightAlignedLabelConstraints());
                    tmp.add(new ValueLabel(MediaFormat.formatDuration(offset.getSeconds())));
                }
                
	            tmp.add(UI.createFieldLabel(Resources
	                        .getString("AVMetaDataPanel.Tabs.Technical.Track.Labels.Duration")),
	                        UI.rightAlignedLabelConstraints());
	            Timestamp2 duration = base.getStartTime();
	            // The check compares by reference with the MediaTrack.UNSET_RATIO instance. Any
	            // other object is formatted as seconds.
	            tmp.add(new ValueLabel(duration != MediaTrack.UNSET_RATIO ? MediaFormat.formatDuration(duration.getSeconds()) : Resources.getString("Unknown")));
	        	
	        }
        }
        // The scroll pane keeps a long list of tracks reachable.
        JScrollPane scp = new JScrollPane(tmp);
        scp.setBorder(BorderFactory.createEmptyBorder());

        return scp;
    }
    
    
    @Override
    protected Component createAnalysisContent() {
        JPanel p = new JPanel(new MigLayout("fill, insets 5 5 0 5"));
    	
        // Model columns 0 to 9 follow this order. The renderers and highlighters below refer to
        // them by these indices.
        final SubclipTableModel2 packetsModel = new SubclipTableModel2(this,
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Packet"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Stream"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Type"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Pts"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Dts"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Duration"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Size"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Bitrate"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Keyframe"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Packets.Columns.Offset")
        		);
        
        
        // Packet counts to analyse. The last choice, -1, is drawn by EntireFileCellRenderer and
        // checked by the stream highlighter.
        final JComboBox box = new JComboBox(new Integer[] { 10, 50, 100, 1000, 10000, -1 });
        box.setRenderer(new EntireFileCellRenderer(this));
        // Nothing is selected at first, so no analysis starts until the user picks a count.
        box.setSelectedIndex(-1);
        p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Tabs.Analysis.Labels.MaxPackets")), UI.rightAlignedLabelConstraints());
        p.add(box, "split");
        final JProgressBar bar = SwingHelper.createProgressBar(SpinnerStyle.BARS);
        // Hidden when idle. While visible, it marks an analysis in progress and blocks new runs
        // from the count box.
        bar.setVisible(false);
        p.add(bar, "wrap");
        
        // Chooses how every timestamp cell is rendered. The formatter reads the current choice at
        // paint time.
        final JComboBox fmt = new JComboBox(TimeFormat.values());
        
        Function<TimeFormat, String> formatter = new Function<TimeFormat, String>() {

            @Override
            public String apply(TimeFormat a) {
                return Resources.getString("TimestampFormat."+a);
            }
            
        };
        
        fmt.setRenderer(ListRenderers.stringRenderer(formatter));
        // Raw time-base ticks are the default format.
        fmt.setSelectedItem(TimeFormat.TIMEBASE_UNITS);
        fmt.addItemListener(new ItemListener() {
            
            public void itemStateChanged(ItemEvent ev) {
                // A repaint is all a format change needs, because the renderers format values
                // again on each paint.
                p.repaint();
            }
        });
        p.add(UI.createFieldLabel(Resources.getString("AVMetaDataPanel.Tabs.Analysis.Labels.TimestampFormat")), UI.rightAlignedLabelConstraints());
        p.add(fmt, "wrap");
        
        p.add(UI.createLabelComponent(Resources
                .getString("AVMetaDataPanel.Tabs.Analysis.Packets")),
                "gapRight 20, gapTop 20, split 5");
        
        JCheckBox showVideo = new JCheckBox(Resources.getString("Media.Video"));
        showVideo.setSelected(true);
        p.add(showVideo);
        
        JCheckBox showAudio = new JCheckBox(Resources.getString("Media.Audio"));
        showAudio.setSelected(true);
        p.add(showAudio);

        JCheckBox showOther = new JCheckBox("Other");
        showOther.setSelected(true);
        p.add(showOther);

        JCheckBox keyFrameOnly = new JCheckBox("Only Keyframes");
        keyFrameOnly.setSelected(false);
        p.add(keyFrameOnly);

        // Reads the video, audio, other and keyframe-only checkboxes.
        final MediaTypeRowFilter packetFilter = new MediaTypeRowFilter(this, showAudio, showVideo, showOther, keyFrameOnly);

        final JXTable packetTable = new JXTable(packetsModel);
        p.add(packetTable.getColumnControl(), "align right, gapTop 20, wrap");
        
        // Uses the default locale with at most five fraction digits, so 1.2345678 seconds is shown
        // as 1.23457 with the locale's decimal separator.
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(5);

        Function<Object, String> formatTimestamp = new Function<Object, String>() {

            @Override
            public String apply(Object value) {
                // Undefined timestamps show "-". Otherwise the value is shown as microsecond
                // ticks, seconds, a timecode in the panel's time base, or the raw ticks of its own
                // time base, following the selected format.
                Timestamp2 ts = (Timestamp2)value;
                if (!ts.isDefined()) return "-";
                if (fmt.getSelectedItem() == TimeFormat.MICROSECONDS) return String.valueOf(ts.convert(TimeBase.MICROSECONDS).ticks);
                else if (fmt.getSelectedItem() == TimeFormat.SECONDS) return nf.format(ts.getSeconds());
                else if (fmt.getSelectedItem() == TimeFormat.TIMECODE) return Timecode.ofTicks(getTimeBase(), ts.convert(getTimeBase()).ticks).toTimecode();
                else return String.valueOf(ts.ticks);
            }
        };
        
        // One renderer instance serves every timestamp column in the packet, frame and stream
        // tables.
        final DefaultTableRenderer r1 = new DefaultTableRenderer(new StringValue() {
            @Override
            public String getString(Object o) {
                return formatTimestamp.apply(o);
            }
        });
        
        DefaultTableRenderer r2 = new DefaultTableRenderer(new StringValue() {
            @Override
            public String getString(Object o) {
                MediaType t = (MediaType) o;
                // Shows the first letter of the media type's enum name, so VIDEO becomes "V".
                return t.name().substring(0, 1);
            }
        });
        
        // Uses the view column indices, which match the model order right after construction.
        packetTable.getColumn(2).setCellRenderer(r2);

        packetTable.getColumn(3).setCellRenderer(r1);
        packetTable.getColumn(4).setCellRenderer(r1);
        packetTable.getColumn(5).setCellRenderer(r1);
        packetTable.getColumn(8).setCellRenderer(new DefaultTableRenderer(new StringValue() {
            @Override
            public String getString(Object o) {
                // Keyframe packets show a check mark and others show nothing.
                return (Boolean) o ? "\u2713" : "";
            }}));
        packetTable.getColumn(9).setCellRenderer(new DefaultTableRenderer(new StringValue() {
                @Override
                public String getString(Object o) {
                    long offset = (Long) o;
                    // An offset of -1 is shown as "-".
                    return offset != -1 ? String.valueOf(o) : "-";
                }
            }));
        
        // Alternates rows between the table background and dark gray. The frame, stream and
        // keyframe index tables reuse it.
        final Highlighter def = HighlighterFactory.createAlternateStriping(packetTable.getBackground(), new Color(70, 70, 70));
        // Red marks model column 5 with a duration of 0 ms or less, column 6 with a negative size,
        // and column 7 with a bitrate of 0 or less.
        Highlighter red = new ColorHighlighter(new HighlightPredicate(){

            @Override
            public boolean isHighlighted(Component arg0, ComponentAdapter a) {
                int modelCol = a.convertColumnIndexToModel(a.column);
                Object ts = a.getValue();
                if (modelCol == 5) {
                    Timestamp2 dur = (Timestamp2) ts;
                    return dur.getMillis() <= 0;
                }
                if (modelCol == 6) {
                    return (Long)ts < 0;
                }
                if (modelCol == 7) {
                    return ((Long)ts) <= 0;
                }
                return false;
            }}, null, Color.RED);
        
        // Compares the packet's getDurationMillis() with its stream's average bitrate in model
        // column 7. An average of 8000 flags values below 800 or above 16000.
        Highlighter yellow = new ColorHighlighter(new HighlightPredicate(){

            @Override
            public boolean isHighlighted(Component arg0, ComponentAdapter a) {
                int modelCol = a.convertColumnIndexToModel(a.column);
                // Does nothing until frameIndex is available, so no stream statistics are read
                // before analysis results exist.
                if (modelCol == 7 && frameIndex != null) {
                    Packet pkt = packetsModel.getPacket(packetTable.convertRowIndexToModel(a.row));
                    long milis = pkt.getDurationMillis();
                    long avg = frameIndex.getStatisticsFor(pkt.getStream()).getAverageBitrate();
                    return milis < avg/10 || milis > avg*2;
                }
                return false;
            }}, null, Color.YELLOW);
        
        // Highlighters apply in this order, so red wins over yellow where both match, and both
        // paint over the striping.
        packetTable.setHighlighters(new Highlighter[] {def, yellow, red});
        packetTable.setTransferHandler(new TableTransferHandler());
        // The filter reads the checkboxes when it runs. Setting it again below makes the table
        // filter again after a checkbox changes.
        packetTable.setRowFilter(packetFilter);
        
        // Each checkbox change sets the same filter again, so filtering follows the new checkbox
        // states.
        ItemListener rfListener = new ItemListener(){

            @Override
            public void itemStateChanged(ItemEvent evt) {
                packetTable.setRowFilter(packetFilter);
                LOG.debug("packet filter changed");
            }};
        showAudio.addItemListener(rfListener);
        showVideo.addItemListener(rfListener);
        showOther.addItemListener(rfListener);
        keyFrameOnly.addItemListener(rfListener);
        
        packetTable.addMouseListener(new DoubleClickHandler(this, packetsModel, packetTable));

        // The packet table takes the remaining space and spans the full width.
        p.add(new JScrollPane(packetTable), "w 500, h 150, grow, push, span, wrap");
        
        // Frame model columns in this order: frame, stream, type, pts, keyframe, picture type and
        // size.
        final FrameExtractListener framesModel = new FrameExtractListener(this,
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Frame"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Stream"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Type"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Pts"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.KeyFrame"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.PicType"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Frames.Columns.Size")
        		);
        
        JXTable frameTable = new JXTable(framesModel);
        frameTable.setHighlighters(new Highlighter[] {def});
        
        frameTable.getColumn(2).setCellRenderer(r2);
        frameTable.getColumn(3).setCellRenderer(r1);
        frameTable.getColumn(4).setCellRenderer(new DefaultTableRenderer(new StringValue() {
            @Override
            public String getString(Object o) {
                // Null means the keyframe flag is unknown and shows "-". Otherwise a check mark or
                // nothing.
                return o != null ? ((Boolean) o ? "\u2713" : "") : "-";
            }}));
        frameTable.getColumn(5).setCellRenderer(new DefaultTableRenderer(new StringValue() {
            @Override
            public String getString(Object o) {
                // Null picture types are shown as "-".
                return o != null ? ((PictureType) o).name() : "-";
            }}));
       
        // The main video track supplies the keyframe index further down. Without one, that section
        // is skipped.
        VideoTrack t = technicalData != null ? technicalData.getMainVideoTrack() : null;
        
        frameTable.addMouseListener(new FrameMouseListener(this, framesModel, frameTable));
        
        p.add(UI.createLabelComponent(Resources
                .getString("AVMetaDataPanel.Tabs.Analysis.Frames")),
                "gapRight 20, gapTop 20, split 4");
        
        JCheckBox showVideoFrames = new JCheckBox(Resources.getString("Media.Video"));
        showVideoFrames.setSelected(true);
        p.add(showVideoFrames, "span, split");
        
        JCheckBox showAudioFrames = new JCheckBox(Resources.getString("Media.Audio"));
        showAudioFrames.setSelected(true);
        p.add(showAudioFrames);

        JCheckBox onlyKeyframes = new JCheckBox("Only Keyframes");
        onlyKeyframes.setSelected(false);
        p.add(onlyKeyframes);

        p.add(frameTable.getColumnControl(), "align right, gapTop 20, wrap");
        p.add(new JScrollPane(frameTable), "w 500, h 150, grow, push, span, wrap");
        
        
        // Reads the audio, video and keyframe-only frame checkboxes, and is set again on each
        // change like the packet filter.
        final FrameRowFilter frameFilter = new FrameRowFilter(this, showAudioFrames, showVideoFrames, onlyKeyframes);
        
        frameTable.setRowFilter(frameFilter);
        
        rfListener = new ItemListener(){

            @Override
            public void itemStateChanged(ItemEvent arg0) {
                frameTable.setRowFilter(frameFilter);
                LOG.debug("frame filter changed");
            }};
        showAudioFrames.addItemListener(rfListener);
        showVideoFrames.addItemListener(rfListener);
        onlyKeyframes.addItemListener(rfListener);
        
        frameTable.setTransferHandler(new TableTransferHandler());

        // Stream model columns: index, type, duration, then average, minimum and maximum bitrate.
        final StreamTableModel streamsModel = new StreamTableModel(this,
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Index"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Type"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.Duration"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateAvg"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateMin"),
        		Resources.getString("AVMetaDataPanel.Tabs.Analysis.Streams.Columns.BitrateMax")
        		);
        JXTable streamTable = new JXTable(streamsModel);
        streamTable.getColumn(1).setCellRenderer(r2);
        streamTable.getColumn(2).setCellRenderer(r1);
        // Here the duration turns red only when negative, unlike the packet table where 0 ms also
        // counts. A negative average bitrate, or a minimum or maximum of 0 or less, also turns
        // red.
        red = new ColorHighlighter(new HighlightPredicate(){

            @Override
            public boolean isHighlighted(Component arg0, ComponentAdapter a) {
                int modelCol = a.convertColumnIndexToModel(a.column);
                if (modelCol == 2) {
                    Timestamp2 dur = (Timestamp2) a.getValue();
                    return dur.getMillis() < 0;
                }
                if (modelCol == 3) {
                    return (Long)a.getValue() < 0;
                }
                if (modelCol == 4) {
                    return ((Long)a.getValue()) <= 0;
                }
                if (modelCol == 5) {
                    return ((Long)a.getValue()) <= 0;
                }
                return false;
            }}, null, Color.RED);
        
        yellow = new ColorHighlighter(new HighlightPredicate(){

            @Override
            public boolean isHighlighted(Component arg0, ComponentAdapter a) {
                int modelCol = a.convertColumnIndexToModel(a.column);
                if (modelCol == 2) {
                    StreamStatistics stream = streamsModel.getStatistics(streamTable.convertRowIndexToModel(a.row));
                    // Marks a stream's duration when the whole-file choice, -1, is selected and
                    // the statistics time base differs from the stream's start time.
                    boolean shrinked = ((Integer)box.getSelectedItem()) == -1 && !stream.getTimebase().equals(stream.getStream().getStartTime());
                    return shrinked;
                }
                return false;
            }}, null, Color.YELLOW);
        
        streamTable.setHighlighters(new Highlighter[] {def, yellow, red});

        streamTable.setTransferHandler(new TableTransferHandler());
        
        p.add(UI.createLabelComponent("Streams"), "gapRight 20, gapTop 20");
        
        p.add(streamTable.getColumnControl(), "align right, gapTop 20, wrap");
        p.add(new JScrollPane(streamTable), "w 500, h 100, growx, span, wrap");
        
        // The keyframe index section appears only when the main video track reports frame offsets.
        long[] frameOffsets = t != null ? t.getFrameOffsets() : null;
        if (frameOffsets != null) {
            p.add(UI.createLabelComponent("Keyframe Index"), new CC().gapTop("15").span().wrap());
   
            ArrayTableModel<Long> frameIndexModel = new ArrayTableModel<Long>("#", "TS");
            
            JXTable frameIndexTable = new JXTable(frameIndexModel);
            frameIndexTable.setHighlighters(new Highlighter[] { def });
    
            // The main video track's getMetadata() time base is passed to the keyframe renderer,
            // together with the shared timestamp formatter.
            final TimeBase keyframeTimebase = t.getMetadata();
            
            KeyframeCellRenderer renderer = new KeyframeCellRenderer(this, formatTimestamp, keyframeTimebase);
            
            for (int i = 0; i < frameIndexTable.getColumnCount(); i++) {
                frameIndexTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
            }
            
            p.add(new JScrollPane(frameIndexTable), "w 500, h 100, growx, span");
            // Offsets are appended after the table is in place, and each one becomes a row.
            frameIndexModel.appendAll(Longs.asList(frameOffsets));
        }
        
        // Added last, once every model and table it refers to exists.
        box.addItemListener(new ItemListener() {
            
            public void itemStateChanged(ItemEvent ev) {
                // Ignored while a run is in progress, which keeps this box to one active worker.
                if (bar.isVisible()) {
                    return;
                }

                // A combo box also fires DESELECTED for the old item. Only SELECTED starts a run.
                if (ev.getStateChange() == ItemEvent.SELECTED) {
                    packetsModel.clear();
                    framesModel.clear();
                    streamsModel.clear();

                    // Cleared before the worker starts, so the yellow packet highlighter stops
                    // using stale statistics.
                    frameIndex = null;
                    
                    bar.setVisible(true);
                    // Starts a background analysis for the selected count, passing the models and
                    // the progress bar.
                    new AnalysisWorker(AVMetaDataPanel.this, box, packetsModel, framesModel, bar, streamsModel).execute();
                }
            }
        });
        
        
        JScrollPane scrollPane = new JScrollPane(p);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(scrollPane, "grow");
        panel.setBorder(BorderFactory.createEmptyBorder());
        return panel;
    }
    
    private void setPlayerPosition(Timestamp2 position) {
        // Does nothing when no player controller is set.
        if (this.playerPanel != null) {
          LOG.debug("setting player to {}", position);
          this.playerPanel.setPosition(position);        
        }

    }
    
    @Override
    protected TimeBase getTimeBase() {
        // Uses the frame-rate time base shared by every video track. Tracks that disagree, or no
        // video tracks at all, fall back to 1/1000 so timecodes count milliseconds. Without
        // technical data the base class decides.
        if (this.technicalData != null) {
            
            TimeBase commonTimebase = null;
            
            int cnt = 0;
            for (VideoTrack v : technicalData.getVideoTracks()) {
                TimeBase vFrameRate = TimeBase.forRate(v.getFrameRate().getDisplayTimebase());
                // The first track sets the candidate. Any later track with a different rate clears
                // it and ends the loop.
                if (cnt++ == 0) {
                    commonTimebase = vFrameRate;
                }
                else {
                    if (!commonTimebase.equals(vFrameRate)) {
                        commonTimebase = null;
                        break;
                    }
                }
            }
            
            return commonTimebase != null ? commonTimebase : TimeBase
                    .of(1L, 1000L);
        } else {
            return super.getTimeBase();
        }
    }
    
    @Override
    protected void updateDescriptiveUI() {
        
        LOG.debug("updating descriptive metadata UI");
        
        // The base descriptive UI is updated first, then the subclip table.
        super.updateDescriptiveUI();

        LOG.debug("updating subclip panel");
        // Only runs when the subclip tabs exist, and expects metaData to be set at that point.
        if (this.subclipTableModel != null) {
            // Lists only the markers of type "subclip".
            this.subclipTableModel.setSubclips(this.metaData.getMarkers(MarkerFilters
                    .ofType("subclip")));
        }
    }

    @Override
    protected Component createMediaPanel() {
        // The media panel is the overview container, either the split pane or the stacked panel.
        return createOverviewContainer();
    }
}
