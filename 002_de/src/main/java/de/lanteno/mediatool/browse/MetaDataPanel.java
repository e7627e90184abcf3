/*
 * Base Swing panel that shows one media file's metadata beside a media view supplied by a
 * subclass, in a descriptive tab, an optional technical tab and an optional analysis tab. The
 * constructor resolves the file, its editable metadata and, through reflection on the subclass's
 * type argument, its technical data. A subclass then calls initLayout, which builds the split pane
 * and tabs, fills each tab and subscribes to volume resource events; dispose removes that
 * subscription. Rating and tag edits on the descriptive form write straight into the shared
 * metadata and are saved and published through getItems. A tab requested before the tabs exist is
 * remembered and applied once they are built.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.base.PredicateFactory;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.MountPointPath;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerFilters;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions2.KeyBindings;
import de.lanteno.mediatool.dialogs.CreateMarkerAction;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.mediatool.ratingtagging.RatingWidget;
import de.lanteno.mediatool.ratingtagging.TaggingPanel;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.components.TextChangeDebouncer;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

public abstract class MetaDataPanel<T> extends JPanel implements Disposable {

	Logger logger = LoggerFactory.getLogger(MetaDataPanel.class);
	
	
	/**
	 * Delay in milliseconds handed to the change listener of every descriptive text field.
	 */
	private static final int UPDATE_DELAY_MS = 500;

	// Model
	protected final ViewItem metaDataHolder;
	// Model
	protected final RegularFile mediaItem;//
	// Model
	protected MediaItem metaData;
	// Model
	protected final MetadataStore mediaInfo;//
	// Model
	protected T technicalData;
	// Model
	ArrayListModel<Marker2> markerModel;
	// Model
	boolean modified = false;
	/**
	 * Shared target of the blocked key bindings in every text field of the form.
	 */
	private static final Action NO_OP_ACTION = new NoOpAction();
	private final EventBus eventBus;
	// VISUAL COMPONENT
	protected JTabbedPane tabs;
	// VISUAL COMPONENT
	protected JPanel descriptiveTab;
	// VISUAL COMPONENT
	protected JPanel analysisTab;
	// VISUAL COMPONENT
	protected JPanel technicalPanel;
	// VISUAL COMPONENT
	protected JPanel technicalTab;
	// SERVICE
	protected final FeatureToggles context;
	// SERVICE
	protected final PlaybackSupportChecker session;
	// SERVICE
	protected final SchedulerService scheduler;
	// SERVICE
	protected final MediaCache mediaSource;
	// SERVICE
	protected final MediaManager saveTarget;
	// VISUAL COMPONENT
	protected JTextComponent titleField;
	// INTERNAL
	protected final ActionListener focusAction = e -> requestFocusInWindow();

	/**
	 * Tab requested through setSelectedTab before initLayout has created the tabs; it starts at 0,
	 * and initLayout applies it unless it is -1.
	 */
	private int pendingTab;

	/**
	 * Kept so that dispose can unsubscribe the same instance that initLayout registered.
	 */
	private EventHandler<VolumeProviderResourceEvent> metaDataListener;

	/**
	 * Supplies actions such as CreateMarkerAction and is passed to error dialogs.
	 */
	protected final SwingApplication actionFactory;

	/**
	 * Created in initLayout; the divider accessors throw NullPointerException if called before
	 * that.
	 */
	private JSplitPane splitPane;

	/**
	 * Time base used to render markers, feed the marker mouse listener, create new markers and
	 * build clear(); subclasses may override it.
	 */
	protected TimeBase getTimeBase() {
		return TimeBase.of(1l, 1000l);
	}

	/**
	 * Subclasses return true to get a technical tab from addTabs.
	 */
	protected boolean hasTechnicalTab() {
		return false;
	}

	/**
	 * Builds a new descriptive form from the current metadata on each call, one MigLayout row per
	 * field: title, description and rating; reel, scene, shot and take for video or audio; angle
	 * and camera for video only; then tags and, when hasMarkers is true, the marker list with its
	 * buttons. The text fields, rating and tag controls are disabled when the file's volume is
	 * read-only. Any failure, including the volume lookup, is rethrown as a RuntimeException, so
	 * no partial form is returned.
	 */
	protected Component createDescriptiveForm() {
		JPanel form = new JPanel();
		form.setLayout(new MigLayout("insets 10, fillx, top left",
				"[growprio 0][10:, growprio 100]"));
		try {
			// Read-only state comes from the volume of the file's mount point path, and it drives
			// the warning label and every enable call below.
			boolean editable = !mediaItem.adaptTo(MountPointPath.class).getVolume().isReadOnly();

			if (!editable) {
				JLabel warningLabel = new JLabel(
						Resources.getString("MetaDataPanel.Tabs.Descriptive.Warnings.ReadOnlyMode"));
				warningLabel.setForeground(Color.YELLOW);
				form.add(warningLabel, "span, gapBottom 5, wrap");
			}

			form.add(
					UI.createFieldLabel(Resources
							.getString("DescriptiveMetaData.Title")),
					UI.rightAlignedLabelConstraints());
			// This local shadows the titleField member, which is the header field built in
			// initLayout.
			JTextField titleField = new JTextField();
			disableKeyBindings(titleField);
			form.add(titleField, new CC().growX().wrap());

			form.add(
					UI.createFieldLabel(Resources
							.getString("DescriptiveMetaData.Description")),
					UI.rightAlignedLabelConstraints().alignY("top").gapTop("5"));

			JTextArea descriptionArea = new JTextArea(3, 20);
			disableKeyBindings(descriptionArea);
			descriptionArea.setLineWrap(true);
			descriptionArea.setWrapStyleWord(true);
			form.add(new JScrollPane(descriptionArea), new CC().growX().wrap());

			// The text is set before the listener is attached, so filling in the current value is
			// not reported as an edit.
			titleField.setText(metaData.getTitle());
			titleField.getDocument().addDocumentListener(
					new TitleChangeListener(this, UPDATE_DELAY_MS, titleField));

			descriptionArea.setText(metaData.getDescription());
			descriptionArea.getDocument().addDocumentListener(
					new DescriptionChangeListener(this, UPDATE_DELAY_MS,
							descriptionArea));

			form.add(
					UI.createFieldLabel(Resources
							.getString("DescriptiveMetaData.Rating")),
					UI.rightAlignedLabelConstraints());
			final RatingWidget ratingWidget = new RatingWidget(
					metaData.getRating());
			// A rating change is written into the shared metadata and then saved and published at
			// once through getItems.
			ratingWidget.addRatingListener(e -> {
				metaData
						.setRating(ratingWidget.getRating());
				getItems();
			});
			form.add(ratingWidget, new CC().wrap());

			// The media category, not the exact media type, decides which extra rows appear.
			MediaType category = mediaItem.getMediaType().getCategory();
			if (PredicateFactory.anyOf(MediaType.VIDEO,
					MediaType.AUDIO).apply(category)) {

				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Reel")),
						UI.rightAlignedLabelConstraints());
				JTextField reelField = new JTextField();
				disableKeyBindings(reelField);
				form.add(reelField, new CC().growX().wrap());

				reelField.setText(metaData.getReel());
				reelField.getDocument().addDocumentListener(
						new SceneChangeListener(this, UPDATE_DELAY_MS,
								reelField));

				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Scene")),
						UI.rightAlignedLabelConstraints());
				JTextField sceneField = new JTextField();
				disableKeyBindings(sceneField);
				form.add(sceneField, new CC().growX().wrap());

				sceneField.setText(metaData.getScene());
				sceneField.getDocument()
						.addDocumentListener(
								new SceneDetailChangeListener(this,
										UPDATE_DELAY_MS, sceneField));

				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Shot")),
						UI.rightAlignedLabelConstraints());
				JTextField shotField = new JTextField();
				disableKeyBindings(shotField);
				form.add(shotField, new CC().growX().wrap());

				shotField.setText(metaData.getShot());
				shotField.getDocument().addDocumentListener(
						new ShotChangeListener(this, UPDATE_DELAY_MS, shotField));

				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Take")),
						UI.rightAlignedLabelConstraints());
				JTextField takeField = new JTextField();
				disableKeyBindings(takeField);
				form.add(takeField, new CC().growX().wrap());
				takeField.setText(metaData.getTake());
				takeField.getDocument().addDocumentListener(
						new TakeChangeListener(this, UPDATE_DELAY_MS,
								takeField));
				SwingHelper.setComponentsEnabled(editable, reelField, sceneField,
						takeField, shotField);
			}

			if (category == MediaType.VIDEO) {
				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Angle")),
						UI.rightAlignedLabelConstraints());
				JTextField angleField = new JTextField();
				disableKeyBindings(angleField);
				form.add(angleField, new CC().growX().wrap());
				angleField.setText(metaData.getAngle());
				angleField.getDocument().addDocumentListener(
						new AngleChangeListener(this, UPDATE_DELAY_MS,
								angleField));
				angleField.setEnabled(editable);
				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Camera")),
						UI.rightAlignedLabelConstraints());
				JTextField cameraField = new JTextField();
				disableKeyBindings(cameraField);
				form.add(cameraField, new CC().growX().wrap());
				cameraField.setText(metaData.getCamera());
				cameraField.getDocument().addDocumentListener(
						new CameraChangeListener(this, UPDATE_DELAY_MS,
								cameraField));
				cameraField.setEnabled(editable);
			}

			final TaggingPanel taggingPanel = new TaggingPanel(metaData,
					mediaInfo);
			// Tag edits are saved and published the same way as rating edits.
			taggingPanel.setChangeListener(value -> {
				getItems();
			});
			taggingPanel.build();
			// Clicking remove or choosing a tag sends focus back to this panel through
			// focusAction.
			attachFocusAction(taggingPanel.getRemoveButton());
			taggingPanel.getTagComboBox().addActionListener(focusAction);

			taggingPanel.addTo(form);
			taggingPanel.setControlsEnabled(editable);

			if (hasMarkers()) {

				final RegularFile item = mediaItem;

				// Start time of the media in ticks, or -1 when there is no technical data; a panel
				// with markers and technical data needs T to be MediaContainer for this cast.
				long ticks = technicalData != null ? ((MediaContainer) technicalData)
						.getStartTime().ticks : -1;
				form.add(
						UI.createFieldLabel(Resources
								.getString("DescriptiveMetaData.Markers")),
						UI.rightAlignedLabelConstraints().alignY("top").gapTop("5"));

				// Holds every marker except those of type subclip; MarkerList reads this same
				// field for its tooltips, and the field is replaced on each rebuild of the form.
				markerModel = new ArrayListModel<Marker2>(
						metaData
								.findItems(Predicates
										.not(MarkerFilters
												.byType("subclip"))));

				final JList markerList = new MarkerList(this, markerModel);

				final TimeBase timeBase = this.getTimeBase();
				markerList.setCellRenderer(new MarkerCellRenderer(this, timeBase));
				markerList.addMouseListener(new MarkerListMouseListener(this, markerList,
						timeBase, ticks, category));
				markerList
						.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

				form.add(new JScrollPane(markerList),
						new CC().growX().height("100!").wrap());
				JButton armMarkingButton = new JButton(
						Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.Buttons.Add"));
				// Each new marker starts from a zero timestamp in the panel's time base. The
				// action receives the builder, the start ticks passed through timeBase.convert,
				// the time base and the file.
				armMarkingButton.addActionListener(e -> {
					MarkerBuilder markerBuilder = new MarkerBuilder(clear());
					actionFactory.getAction(CreateMarkerAction.class,
							markerBuilder, Long.valueOf(timeBase.convert(ticks)),
							timeBase, item).actionPerformed(e);
				});

				attachFocusAction(armMarkingButton);
				form.add(armMarkingButton, new CC().skip().split());

				final RemoveMarkersAction removeMarkersAction = new RemoveMarkersAction(this, markerList);
				final JButton button = new JButton(removeMarkersAction);

				// Starts disabled because nothing is selected yet; the selection listener below
				// keeps it in step with the action's isEnabled.
				button.setEnabled(false);

				// meta V is unbound, and the list's cut action is replaced, so whatever keystroke
				// the list maps to cut now removes the selected markers.
				markerList.getInputMap().put(
						KeyStroke.getKeyStroke("meta V"), "none");
				markerList.getActionMap().put(
						"cut",
						removeMarkersAction);

				form.add(button, new CC().wrap());

				markerList.addListSelectionListener(e -> {
					button.setEnabled(removeMarkersAction.isEnabled());
				});

			}

			// Applied last so the title, description and rating match the read-only state.
			SwingHelper.setComponentsEnabled(editable, titleField,
					descriptionArea, ratingWidget);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return form;
	}

	/**
	 * Zero timestamp in the panel's time base, used as the start for new markers.
	 */
	protected Timestamp2 clear() {
		return Timestamp2.zeroIn(getTimeBase());
	}

	/**
	 * Falls back to the file name without its extension when the title is null or empty; for
	 * example, an untitled clip.mov shows as clip.
	 */
	private String getDisplayName() {
		String title = Strings.emptyToNull(metaData.getTitle());
		if (title == null) {
			title = FileUtils.removeExtension(mediaItem.getName());
		}
		return title;
	}

	/**
	 * Binds each keystroke listed by KeyBindings to the do-nothing action in the field's own input
	 * map, so pressing those keys in the field triggers nothing.
	 */
	private void disableKeyBindings(JTextComponent component) {
		component.getActionMap().put("noop", NO_OP_ACTION);
		InputMap inputMap = component.getInputMap();
		Object[] keyBindings = KeyBindings.getKeyBindings();
		// only every second entry holds a keystroke
		for (int i = 0; i < keyBindings.length; i += 2) {
			Object encodedKeyStroke = keyBindings[i];
			// LEFT and RIGHT keep their usual bindings so the caret can still move.
			if (!Lists.newArrayList("RIGHT", "LEFT").contains(
					encodedKeyStroke)) {
				inputMap.put(KeyStroke.getKeyStroke((String) encodedKeyStroke), "noop");
			}
		}
	}

	/**
	 * To be overridden
	 */
	protected boolean hasMarkers() {
		// Returning true adds the marker list and its buttons to the descriptive form.
		return false;
	}

	/**
	 * To be overridden
	 */
	protected void onMarkerEdited(Marker2 marker) {
		throw new IllegalStateException(
				"this should either be overridden or not called");
	}

	/**
	 * A null mediaSource or metaDataHolder fails at once with a NullPointerException. Technical
	 * data is optional: any failure is logged at debug level and leaves technicalData null, which
	 * later disables the technical tab. Metadata is required, so failing to adapt it aborts
	 * construction. getMetaDataType can run here before subclass fields are set because it only
	 * uses getClass.
	 */
	public MetaDataPanel(final SwingApplication actionFactory,
			final FeatureToggles context, PlaybackSupportChecker session,
			final MediaManager saveTarget, final SchedulerService scheduler,
			final EventBus eventBus, final MediaCache mediaSource,
			final MetadataStore mediaInfo, final ViewItem metaDataHolder) {
		this.actionFactory = actionFactory;
		this.context = context;
		this.session = session;
		this.saveTarget = saveTarget;
		this.scheduler = scheduler;
		this.eventBus = eventBus;
		this.mediaInfo = mediaInfo;
		Preconditions.checkNotNull(mediaSource);
		Preconditions.checkNotNull(metaDataHolder);
		this.mediaSource = mediaSource;
		this.metaDataHolder = metaDataHolder;
		this.mediaItem = metaDataHolder.getMediaSource();
		try {
			this.technicalData = mediaItem.adaptTo(getMetaDataType());
		} catch (Exception e) {
			logger.debug("error getting technical metadata ", e);
		}
		try {
			this.metaData = mediaItem.adaptTo(MediaItem.class);
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving metatata", e);
		}
		this.setBorder(BorderFactory.createEmptyBorder());
	}

	RegularFile getMediaItem() {
		return mediaItem;
	}

	/**
	 * Before initLayout the index is only remembered. Afterwards an index at or past the tab count
	 * is ignored, for example 2 when there are only two tabs. Negative values are not checked
	 * here.
	 */
	public void setSelectedTab(int selectedTab) {
		if (tabs != null && selectedTab >= tabs.getTabCount()) {
			return;
		}
		if (tabs != null) {
			tabs.setSelectedIndex(selectedTab);
		} else {
			pendingTab = selectedTab;
		}
	}

	public int getSelectedTab() {
		return (tabs != null) ? tabs.getSelectedIndex() : pendingTab;
	}

	public int getDividerLocation2() {
		return splitPane.getDividerLocation();
	}

	public void setDividerLocation2(int dividerLocation) {
		logger.debug("setting h divider location to {}", dividerLocation);
		splitPane.setDividerLocation(dividerLocation);
	}

	public int getDefaultTab() {
		return -1;
	}

	public void setDefaultTab(int defaultTab) {
	}

	/**
	 * Called by the subclass after construction. It creates the tab panels before addTabs inserts
	 * them and applies the pending tab. It then builds the header title field and a split pane
	 * with the media panel on the left and the tabs on the right. It fills all three tabs, and
	 * only then subscribes to metadata events.
	 */
	protected void initLayout(Container container) {

		container.setLayout(new MigLayout("fill, insets 0"));
		this.setBorder(BorderFactory.createEmptyBorder());
		tabs = new JTabbedPane(JTabbedPane.TOP);
		tabs.setMinimumSize(new Dimension(445, 650));
		descriptiveTab = new JPanel(new GridLayout());
		descriptiveTab.setName("descriptive");
		technicalTab = new JPanel(new GridLayout());
		technicalTab.setName("technicalMetaData");
		analysisTab = new JPanel(new GridLayout());
		analysisTab.setName("analysis");
		addTabs(tabs);
		if (pendingTab != -1) {
			tabs.setSelectedIndex(pendingTab);
		}

		// Header title field, separate from the form's editable title; updateDescriptiveUI fills
		// it with the clipped display name.
		titleField = TextChangeDebouncer.create(110, 1);
		SwingHelper.withFontSize(titleField, 1);
		SwingHelper.adjustFontSize(titleField, 2);
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

		splitPane.setLeftComponent(createMediaPanel());
		splitPane.setRightComponent(tabs);
		splitPane.setDividerSize(1);
		// A resize weight of 1 gives all extra width to the media panel on the left.
		splitPane.setResizeWeight(1);

		container.add(splitPane, "grow");
		// bring initially in sync
		updateTechnicalUI();
		updateDescriptiveUI();
		updateAnalysisUI();

		metaDataListener = new ItemsModifiedListener(this);
		// Subscribed after the tabs are filled; dispose must be called to remove this
		// subscription.
		eventBus.subscribe(metaDataListener, VolumeProviderResourceEvent.class);
	}

	@Override
	public void dispose() {
		eventBus.unsubscribe(metaDataListener);
	}

	/**
	 * To be overriden. Will be called when ui is built.
	 */
	protected abstract Component createMediaPanel();

	/**
	 * Reads T from the subclass's generic superclass; for example, a class VideoPanel extending
	 * MetaDataPanel<MediaContainer> gives MediaContainer.class. It throws IllegalStateException
	 * when the direct superclass is not parameterized, as for a subclass of such a subclass, or
	 * when the argument is not a plain class, such as a type variable. The constructor catches
	 * that exception and leaves technicalData null.
	 */
	@SuppressWarnings({ "unchecked" })
	protected Class<T> getMetaDataType() {
		Type type = getClass().getGenericSuperclass();

		Preconditions.checkState(type instanceof ParameterizedType);

		ParameterizedType pType = (ParameterizedType) type;

		Type[] types = pType.getActualTypeArguments();
		Preconditions.checkState(types != null);
		Preconditions.checkState(types.length == 1);

		type = types[0];

		Preconditions.checkState(type instanceof Class);
		return (Class<T>) type;
	}

	protected boolean hasAnalysisTab() {
		return false;
	}

	/**
	 * Inserts tabs at consecutive indexes. Descriptive is always 0; technical takes 1 when present
	 * and is disabled while technicalData is null. Analysis comes next, at 2 with a technical tab
	 * and at 1 without.
	 */
	protected void addTabs(JTabbedPane tabs) {
		int currentTab = 0;
		tabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Descriptive.Title"),
				null, descriptiveTab, null, currentTab++);
		if (hasTechnicalTab()) {
			tabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Technical.Title"), null,
					technicalTab, null, currentTab++);
			tabs.setEnabledAt(currentTab - 1, technicalData != null);
		}
		if (hasAnalysisTab()) {
			tabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Analysis.Title"), null,
					analysisTab, null, currentTab++);
		}
	}

	/**
	 * Clips the display name to an available width of 130 * 7 = 910 in the header field's font. It
	 * then replaces the descriptive tab's content with a newly built form that rereads the
	 * metadata.
	 */
	protected void updateDescriptiveUI() {
		logger.debug("Updating descriptive metadata UI");
		String txt = SwingUtilities2.clipStringIfNecessary(null, titleField
				.getFontMetrics(titleField.getFont()), getDisplayName(), 130 * 7);
		titleField.setText(txt);
		descriptiveTab.removeAll();
		descriptiveTab.add(createDescriptiveForm(), new CC().grow());
		descriptiveTab.validate();
	}

	protected Component createAnalysisContent() {
		return new JPanel();
	}

	protected void refreshTechnicalUI() {
		updateTechnicalUI();
	}

	/**
	 * Rebuilds the summary in technicalPanel and the technical tab's content; technicalPanel must
	 * be assigned before initLayout, which calls this.
	 */
	protected void updateTechnicalUI() {
		logger.debug("Updating technical metadata UI");
		technicalPanel.removeAll();
		technicalPanel.add(createTechnicalSummary(), "growx, top left");
		technicalPanel.validate();
		technicalTab.removeAll();
		technicalTab.add(createTechnicalContent(), "grow");
		technicalTab.validate();
	}

	protected Component createTechnicalContent() {
		return new JPanel();
	}

	protected Component createTechnicalSummary() {
		return new JPanel();
	}

	protected void updateAnalysisUI() {
		analysisTab.removeAll();
		analysisTab.add(createAnalysisContent(), new CC().grow());
	}

	/**
	 * Saves the shared metadata and publishes a modification event for the file. On an IOException
	 * an error dialog is shown over the panel's window instead, and no exception escapes.
	 */
	private void getItems() {
		try {
			metaData.save();
			MediaEventUtils.publishModification(saveTarget, mediaItem, logger);
		} catch (IOException e) {
			ErrorDialogs.showError(actionFactory, SwingUtilities
					.getWindowAncestor(this), e);
		}

	}

	/**
	 * Clicking the button afterwards moves focus back to this panel; the button is returned so
	 * calls can be chained.
	 */
	protected AbstractButton attachFocusAction(AbstractButton button) {
		button.addActionListener(focusAction);
		return button;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " for " + mediaItem.getPath();
	}

	
}
