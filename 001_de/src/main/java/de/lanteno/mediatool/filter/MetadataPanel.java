/*
 * Base Swing panel that shows one media item's metadata in a split pane: a left component supplied
 * by the subclass and a tabbed pane with a descriptive tab, an optional technical tab and an
 * optional analysis tab. The constructor wraps the item's details through the subclass and adapts
 * them to the technical type named by the subclass's type argument and to descriptive metadata.
 * buildLayout must then be called once to create the tabs, fill them and subscribe to resource and
 * dispose events, which dispose removes again. Every descriptive edit writes into the shared
 * descriptiveMetadata object, and saveMetadata stores it and publishes a change. A static field
 * name shared by all panels lets focus return to the last used descriptive field.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ResourceException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.core.feature.AppStore;
import de.lanteno.events.DisposeEvent;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.ObservableSelection;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Disposable;
import de.lanteno.base.NamePredicates;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.stills.ExportMarkersAsStills;
import de.lanteno.mediatool.dialogs.CreateMarkerAction;
import de.lanteno.mediatool.dialogs.DeleteMarkersActionImpl;
import de.lanteno.mediatool.dialogs.EditMarkerActionImpl;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.mediatool.export2.MarkerContextInfo;
import de.lanteno.mediatool.ui.metadata.RatingStars;
import de.lanteno.mediatool.ui.metadata.TagEditor;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.autocomplete.DebouncedDocumentListener;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.listener.ListenerWrapper;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.ui.date.DateFormatter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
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

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

/**
 * Common abstract ancestor panel for all type-specific metadata panels (e.g. video or audio).
 *
 * @param <T> the technical metadata type.
 */
public abstract class MetadataPanel<T> extends JPanel implements Disposable {

	/**
	 * Package-private so the marker helper classes in this package can log through it.
	 */
	static final Logger log = LoggerFactory.getLogger(MetadataPanel.class);

	/**
	 * Delay in milliseconds before edited text is applied.
	 */
	private static final int EDIT_DELAY_MS = 500;

	/**
	 * Tab indexes used by focusDescriptiveTab and focusAnalysisTab; addTabs always inserts the
	 * descriptive tab first, at index 0.
	 */
	public static final int DESCRIPTIVE_TAB = 0;
	public static final int ANALYSIS_TAB = 2;

	protected final ViewItem context;

	public final RegularFile metadataSource;

	protected JTextComponent headerText;
	protected JPanel technicalContent;

	protected JPanel technicalTab;
	protected JPanel descriptiveTab;

	// injected/set properties
	protected final AppStore configuration;
	protected final PlaybackChecker playbackChecker;

	protected final SchedulerService scheduler;
	protected final MediaMetadataCache mediaProvider;
	protected final IndexControl projectSession;
	protected final SwingApplication actionFactory;

	protected final DateFormatter dateFormatter;

	protected DescriptiveMetaData descriptiveMetadata;
	protected JPanel analysisTab;

	protected final DescriptiveMetadataStore metadataStore;

	private CustomConfigLoader projectSettings;

	/**
	 * Raw information about format-dependent additional metadata.
	 */
	public T technicalMetadata;

	/**
	 * Created only by createDescriptivePanel when hasMarkers() is true and replaced on each
	 * rebuild; MarkerList reads it directly for its tooltips.
	 */
	ArrayListModel<Marker> markerListModel;

	boolean initialized = false;

	protected final EventBus eventBus;

	/**
	 * The tabs.
	 */
	protected JTabbedPane tabbedPane;
	/**
	 * Holds the tab chosen through selectTab before buildLayout has created the tabbed pane;
	 * buildLayout applies it once the tabs exist. It starts at 0.
	 */
	private int pendingTabIndex;

	private EventHandler<ResourceEvent> metadataListener;
	private EventHandler<DisposeEvent> disposeListener;

	private JSplitPane splitPane;

	// Used by registerFocusAction to move the focus back to this panel
	public final ActionListener focusRequester = e -> requestFocusInWindow();
	/**
	 * Static, so the remembered name is shared by every panel instance; it holds a component name
	 * set with setName, such as "title" or "description".
	 */
	private static String lastFocusedFieldName;


	/**
	 * Only mediaProvider and context are checked for null. wrapMetadataSource and
	 * getTechnicalMetadataClass are called from here, so subclass overrides run before the
	 * subclass's own field initializers. A failure to get technical metadata leaves it null, but a
	 * failure to get descriptive metadata aborts construction with a RuntimeException.
	 */
	public MetadataPanel(SwingApplication actionFactory, AppStore configuration, PlaybackChecker playbackChecker, IndexControl projectSession, SchedulerService scheduler,
						 EventBus eventBus, MediaMetadataCache mediaProvider, DescriptiveMetadataStore metadataStore, CustomConfigLoader projectSettings, ViewItem context
						 ) {
		this.actionFactory = actionFactory;
		this.configuration = configuration;
		this.playbackChecker = playbackChecker;
		this.projectSession = projectSession;
		this.scheduler = scheduler;

		this.eventBus = eventBus;

		this.metadataStore = metadataStore;
		this.projectSettings = projectSettings;

		Preconditions.checkNotNull(mediaProvider);
		Preconditions.checkNotNull(context);

		this.mediaProvider = mediaProvider;
		this.context = context;

		this.dateFormatter = DateFormatter.create(FormatStyle.FULL, FormatStyle.SHORT);

		metadataSource = wrapMetadataSource(context.getDetails());

		// the media-specific technical metadata.. may be missing or mismatching
		try {
			// A failure here leaves technicalMetadata null. That disables the technical tab in
			// addTabs and gives markers a duration of -1 ticks.
			technicalMetadata = metadataSource.adaptTo(getTechnicalMetadataClass());
		} catch (Exception e) {
			// only logged; the technical tab is disabled without it
			log.debug("error getting technical metadata ", e);
		}
		// always available descriptive (generic) metadata
		try {
			descriptiveMetadata = metadataSource.adaptTo(DescriptiveMetaData.class);
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving metatata", e);
		}


		setBorder(BorderFactory.createEmptyBorder());
	}

	RegularFile getMetadataSource() {
		return metadataSource;
	}

	/**
	 * Before buildLayout the index is only stored in pendingTabIndex; afterwards an index at or
	 * past the tab count is ignored and any other index is selected directly.
	 */
	public void selectTab(int index) {
		if (tabbedPane != null && index >= tabbedPane.getTabCount()) {
			return;
		}
		if (tabbedPane != null) {
			tabbedPane.setSelectedIndex(index);
			return;
		}
		this.pendingTabIndex = index;
	}

	/**
	 * Before buildLayout this reports the stored pending index, so it matches what buildLayout
	 * will select.
	 */
	public int getSelectedTab() {
		if (tabbedPane != null) {
			return tabbedPane.getSelectedIndex();
		} else {
			return pendingTabIndex;
		}
	}

	/**
	 * Usable only after buildLayout has created splitPane.
	 */
	public int getDividerLocation2() {
		return splitPane.getDividerLocation();
	}

	/**
	 * The change is queued on the event dispatch thread, and the requested location is clamped to
	 * the maximum at that time; for example, a request of 900 with a maximum of 600 sets 600.
	 */
	public void setDividerLocationLater(final int newLocation) {
		SwingUtilities.invokeLater(() -> {
            int max = splitPane.getMaximumDividerLocation();
            log.debug("setting h divider location to {}, max {}", newLocation, max);
            splitPane.setDividerLocation(Math.min(newLocation, max));
        });
	}

	/**
	 * Used by subclasses to indicate their preferred tab position. -1 means no selection.
	 *
	 * @return the index of the preferred tab, or -1.
	 */
	public int getInitialTabIndex() {
		// The default of -1 asks for no particular tab.
		return -1;
	}

	public void onTabChanged(int index) {
	}

	protected boolean hasAnalysisTab() {
		return false;
	}

	protected boolean hasTechnicalTab() {
		return false;
	}

	/**
	 * Subclasses need to create the UI shown in the left part of the user interface.
	 *
	 * @return the left component.
	 */
	protected abstract Component createLeftComponent();

	/**
	 * Default time base built from 1 and 1000. It sets the ticks used for marker timecodes, marker
	 * actions and the zero time of new markers; subclasses may override it.
	 */
	protected TimeBase createFrameRate() {
		return TimeBase.of(1L, 1000L);
	}

	/**
	 * Builds a new descriptive form each time refreshDescriptiveUi runs. Each field writes into
	 * descriptiveMetadata and saves through saveMetadata: rating and tags save at once, and text
	 * fields save after EDIT_DELAY_MS without typing. Any exception while building is rethrown
	 * unchecked.
	 */
	protected Component createDescriptivePanel() {
		final JPanel p = new JPanel();
		p.setLayout(new MigLayout("insets " + DpiScaler.scale(10) + ", fillx, top left", "[growprio 0][" + DpiScaler.scale(10) + ":, growprio 100]"));

		// track the last focused text field, so changes from one tab to another remember this
		PropertyChangeListener l = e -> {
		    Component value = (Component) e.getNewValue();
		    // Only focus owners inside this form are recorded, so focusing something elsewhere
		    // keeps the last descriptive field name.
		    if (value != null && SwingUtilities.isDescendingFrom(value, p)) {
		        lastFocusedFieldName = value.getName();
		    }
		};

		// The listener is added to the global keyboard focus manager through a ListenerWrapper and
		// is also kept on the panel as a client property.
		FocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", new ListenerWrapper(l));
		p.putClientProperty("focusChangeListener", l);

		try {
			MountPath mountPath = metadataSource.adaptTo(MountPath.class);
			// On a read-only mount every field below is still built but disabled.
			boolean editable = mountPath != null && !mountPath.getMountPoint().isReadOnly();

			// A missing MountPath counts as read-only as well, so the warning icon and text appear
			// in that case too.
			if (!editable) {
				Icon lock = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.X_LARGE, ThemeConstants.ORANGE);
				p.add(new JLabel(lock), "ay top, ax center, gaptop " + DpiScaler.scale(14));

				JTextComponent lockInfo = TextComponents.newSizedTextArea(Resources.getString("MetaDataPanel.Tabs.Descriptive.Warnings.ReadOnlyMode"), 0, 3);
				lockInfo.setForeground(ThemeConstants.ORANGE);
				//noinspection DuplicateStringLiteralInspection
				p.add(lockInfo, "growx, gaptop " + DpiScaler.scale(5) + ", gapbottom " + DpiScaler.scale(10) + ", gapright " + DpiScaler.scale(10) + ", wrap");
			}

			// Gives the title field the component name "title", which focus restoration looks up
			// by name.
			addMetadataField(p, "Title", descriptiveMetadata.getTitle(), editable, title -> descriptiveMetadata.setTitle(title));

			p.add(UI.createFieldLabel(Resources.getString("DescriptiveMetaData.Description")), UI.rightAlignedLabelConstraints().alignY("top").gapTop("5"));

			JTextArea descriptionArea = new JTextArea(3, 20);
			descriptionArea.setName("description");
			descriptionArea.setLineWrap(true);
			descriptionArea.setWrapStyleWord(true);
			p.add(new JScrollPane(descriptionArea), new CC().growX().wrap());
			// The text is set before the document listener is attached, so loading the stored
			// description does not trigger a save.
			descriptionArea.setText(descriptiveMetadata.getDescription());
			descriptionArea.getDocument().addDocumentListener(new DescriptionChangeListener(this, EDIT_DELAY_MS,
                    descriptionArea));
			descriptionArea.setEnabled(editable);


			p.add(UI.createFieldLabel(Resources.getString("DescriptiveMetaData.Rating")), UI.rightAlignedLabelConstraints());
			RatingStars ratings = new RatingStars(descriptiveMetadata.getRating());
			// Rating changes are stored and saved at once, without the typing delay.
			ratings.addRatingListener(e -> {
                descriptiveMetadata.setRating(ratings.getRating());
                saveMetadata();
            });
			p.add(ratings, new CC().wrap());
			ratings.setEnabled(editable);

			MediaType mediaType = metadataSource.getContentType().getMediaType();

			// reel, scene, shot and take are shown for video and audio items
			if (NamePredicates.anyOf(MediaType.VIDEO, MediaType.AUDIO).apply(mediaType)) {
				addMetadataField(p, "Reel", descriptiveMetadata.getReel(), editable, value -> descriptiveMetadata.setReel(value));
				addMetadataField(p, "Scene", descriptiveMetadata.getScene(), editable, value -> descriptiveMetadata.setScene(value));
				addMetadataField(p, "Shot", descriptiveMetadata.getShot(), editable, value -> descriptiveMetadata.setShot(value));
				addMetadataField(p, "Take", descriptiveMetadata.getTake(), editable, value -> descriptiveMetadata.setTake(value));
			}

			if (mediaType == MediaType.VIDEO) {
				// only show those fields for video items
				addMetadataField(p, "Angle", descriptiveMetadata.getAngle(), editable, value -> descriptiveMetadata.setAngle(value));
				addMetadataField(p, "Camera", descriptiveMetadata.getCamera(), editable, value -> descriptiveMetadata.setCamera(value));
			}

			TagEditor tagEditor = new TagEditor(descriptiveMetadata, metadataStore);
			// Tag changes save at once; the remove button returns focus to this panel after it is
			// clicked.
			tagEditor.setChangeListener(event -> saveMetadata());
			tagEditor.buildUi();
			registerFocusAction(tagEditor.getRemoveButton());
			tagEditor.getTagCombo().setName("tagging");
			tagEditor.layoutComponents(p);
			tagEditor.setControlsEnabled(editable);
			if(hasMarkers()) {
				// When technical metadata exists it is cast to MediaContainer to read the
				// duration; otherwise the duration is -1 ticks.
				RationalTime duration = technicalMetadata != null ? RationalTime.of(((MediaContainer)technicalMetadata).getDuration()) : RationalTime.ofTicks(-1);

				p.add(UI.createFieldLabel(Resources.getString("DescriptiveMetaData.Markers")), UI.rightAlignedLabelConstraints().alignY("top").gapTop("" + DpiScaler.scale(5)));

				// Subclip markers are left out. The model is a snapshot that is read again only
				// when refreshDescriptiveUi rebuilds the form.
				markerListModel = new ArrayListModel<>(descriptiveMetadata.findMarkers(Predicates.not(MarkerPredicates.byType("subclip"))));

				final JXList markerList = new MarkerList(this, markerListModel);
				markerList.setName("markers");

	            TimeBase timeFormat = createFrameRate();

	            // Start time of the media, taken from StartTimes with the project's
	            // zeroBasedTimeCode setting. It is added to displayed timecodes and passed as the
	            // in point of marker actions; metadata that is not a MediaContainer gives 0.
	            long startTime = technicalMetadata instanceof MediaContainer ? StartTimes.getStartTime(((MediaContainer) technicalMetadata), projectSettings.getSettings().getBoolean("zeroBasedTimeCode")) : 0;
				markerList.setCellRenderer(new MarkerCellRenderer(this, timeFormat, startTime));

				markerList.setHighlighters(HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL));
				// The menu is cleared and rebuilt each time it opens, from the selection at that
				// moment.
				markerList.setComponentPopupMenu(new ContextPopupMenu(markerList, (popupMenu, point) -> {
                    popupMenu.removeAll();

                    List<Marker> selected = new ArrayList<>();
                    for (Object selectedObject : markerList.getSelectedValues()) {
                        selected.add((Marker) selectedObject);
                    }
                    // The edit action gets a marker only when exactly one is selected, and null
                    // otherwise; delete gets every selected marker.
                    Marker edited = markerList.getSelectedValues().length == 1 ? (Marker) markerList.getSelectedValue() : null;

                    // The context passed to the edit action runs from startTime to the duration
                    // converted into timeFormat.
                    popupMenu.add(actionFactory.getActionInstance(EditMarkerActionImpl.class, timeFormat, metadataSource, Resources.formatText("Actions.Ellipsify", Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.ContextMenue.Edit")), edited, MarkerContextInfo.of(startTime, timeFormat.convert(duration))));
                    popupMenu.add(actionFactory.getActionInstance(DeleteMarkersActionImpl.class, metadataSource, new ObservableSelection(new DefaultSelection(selected))));
                    // Still export and spreadsheet export are offered only for video and audio
                    // items.
                    if(mediaType == MediaType.VIDEO || mediaType == MediaType.AUDIO) {
                    	popupMenu.add(actionFactory.getActionInstance(ExportMarkersAsStills.class, markerListModel.getItemsAt(markerList.getSelectedIndices()), metadataSource, this));
                    	popupMenu.add(actionFactory.getActionInstance(ExportMarkerExcelAction.class)
					                                .setItemSource(new DefaultSelection(metadataSource))
							                        .setClipSource(new DefaultSelection(selected)));
                    }
				}));

				markerList.addMouseListener(new MarkerMouseAdapter(this, markerList));
				markerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

				p.add(new JScrollPane(markerList), new CC().growX().height(DpiScaler.scale(100) + "!").wrap());

                JButton addMarker = new JButton(Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.Buttons.Add"));
                addMarker.addActionListener(e -> {
	                // Start and out point come from the values derived above from the technical metadata.
	                long startTicks =  startTime;
	                // The duration is converted into the createFrameRate() time base.
	                long outPoint = createFrameRate().convert(duration);
                	// The new marker starts at zero in createFrameRate()'s time base; the action
                	// receives the duration converted into timeFormat and the start-to-out context
                	// computed above.
                	actionFactory.getActionInstance(CreateMarkerAction.class,
		                    new MarkerBuilder(createZeroTimeValue()),
		                    timeFormat.convert(duration),
		                    timeFormat,
		                    MarkerContextInfo.of(startTicks, outPoint),
		                    metadataSource).actionPerformed(e);
                });
                registerFocusAction(addMarker);
                // skip() leaves the label column empty, and split() lets the add and remove
                // buttons share one cell.
                p.add(addMarker, new CC().skip().split());

				RemoveMarkersAction removeMarkersAction = new RemoveMarkersAction(this, markerList);
                JButton removeMarkers = new JButton(removeMarkersAction);
                // The button starts disabled; the selection listener below then copies
                // removeMarkersAction.isEnabled() on every selection change.
                removeMarkers.setEnabled(false);
                markerList.getInputMap().put(KeyStroke.getKeyStroke("meta V"), "none");
                // Binding the list's "cut" action to the remove action makes the list's cut key
                // remove the selected markers.
                markerList.getActionMap().put("cut", removeMarkersAction);
                p.add(removeMarkers, new CC().wrap());

                markerList.addListSelectionListener(e -> removeMarkers.setEnabled(removeMarkersAction.isEnabled()));
			}

			return p;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a descriptive metadata field to the panel.
	 *
	 * @param p the panel
	 * @param name the name for looking up the dictionary entry
	 * @param value the value to show in the text field
	 * @param editable false if read-only mode
	 * @param receiver consumes the changed value
	 */
	private void addMetadataField(final JPanel p, String name, String value, final boolean editable, final Consumer<String> receiver) {
		// name serves both as the resource key suffix and, lower-cased with the English locale, as
		// the component name, so "Title" becomes "title" under any default locale.
		p.add(UI.createFieldLabel(Resources.getString("DescriptiveMetaData." + name)), UI.rightAlignedLabelConstraints());
		JTextField textField = new JTextField();
		textField.setName(name.toLowerCase(Locale.ENGLISH));
		p.add(textField, new CC().growX().wrap());
		// The text is set before the document listener is added, so the initial value does not
		// trigger a save.
		textField.setText(value);
		textField.setEnabled(editable);
		textField.getDocument().addDocumentListener(new FieldChangeListener(this, EDIT_DELAY_MS,
                name, textField, receiver));
	}
	/**
	 * The zero point of new markers, in the time base from createFrameRate().
	 */
	protected TimeValue createZeroTimeValue() {
		return TimeValue.zeroIn(createFrameRate());
	}

	/**
	 * Header title: falls back to the file name when the descriptive title is null or empty.
	 */
	private String getTitle() {
		String title = Strings.emptyToNull(descriptiveMetadata.getTitle());

		if (title != null) {
			return title;
		} else {
			return metadataSource.getName();
		}
	}

	/**
	 * @return true if the panel should be paired together with a marker list. The marker list may be empty.
	 */
	protected boolean hasMarkers() {
		// Subclasses return true to get the marker list, its buttons and its context menu on the
		// descriptive tab.
		return false;
	}

	/**
	 * Called by MarkerMouseAdapter on a double click; subclasses whose hasMarkers() returns true
	 * need to override it, because this default throws.
	 */
	protected void onMarkerActivated(Marker m) {
		throw new IllegalStateException("this should either be overridden or not called");
	}
	/**
	 * Must be called once after construction. It creates the three tab panels before addTabs
	 * inserts them, applies the pending tab, builds the split pane, fills every tab and then
	 * subscribes the listeners that dispose removes.
	 */
	protected void buildLayout(Container container) {
		container.setLayout(new MigLayout("fill, insets 0"));
		setBorder(BorderFactory.createEmptyBorder());

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setMinimumSize(DpiScaler.scaleSize(445, 650));

		descriptiveTab = new JPanel(new GridLayout());
		descriptiveTab.setName("descriptive");
		technicalTab = new JPanel(new GridLayout());
		technicalTab.setName("technicalMetaData");
		analysisTab = new JPanel(new GridLayout());
		analysisTab.setName("analysis");

		// bind the focus player action to the tabbed pane
		ContextMenuBuilder.forComponent(tabbedPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.bind("MetadataFocusPlayer", new FocusPlayerAction(this))
				.install();

		addTabs(tabbedPane);
		// pendingTabIndex starts at 0, so the first tab is selected unless selectTab chose another
		// one earlier.
		if (pendingTabIndex != -1) {
			tabbedPane.setSelectedIndex(pendingTabIndex);
		}

		headerText = TextComponents.newEmptySizedTextArea(110, 1);
		headerText.setFont(headerText.getFont().deriveFont(Font.BOLD));
		ComponentUtils.adjustFontSize(headerText, 2);

		// container
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setLeftComponent(createLeftComponent());
		splitPane.setRightComponent(tabbedPane);
		splitPane.setDividerSize(1);
		// A resize weight of 1 gives all extra width to the left component, so the tabbed pane
		// keeps its size when the window grows.
		splitPane.setResizeWeight(1);
		container.add(splitPane, "grow");

		// The tabs are filled only after headerText and the split pane exist, because
		// refreshDescriptiveUi writes the clipped title into headerText.
		refreshTechnicalUi();
		refreshDescriptiveUi();
		refreshAnalysisUi();

		metadataListener = new MetaDataChangeListener(this);
		eventBus.subscribe(metadataListener, ResourceEvent.class);

		// A DisposeEvent on the bus calls dispose, which unsubscribes both listeners.
		disposeListener = disposeEvent -> dispose();
		eventBus.subscribe(disposeListener, DisposeEvent.class);
	}

	@Override
	public void dispose() {
		eventBus.unsubscribe(metadataListener);
		eventBus.unsubscribe(disposeListener);
	}

	/**
	 * @return the technical metadata class that holds the format-dependent
	 * technical metadata, taken from the type argument of the subclass.
	 */
	protected Class<T> getTechnicalMetadataClass() {
		// Works only when the direct superclass is a parameterized MetadataPanel with a concrete
		// class argument, as in extends MetadataPanel<SomeClass>. A raw superclass or a
		// type-variable argument fails a check with IllegalStateException.
		Type superClass = getClass().getGenericSuperclass();
		Preconditions.checkState(superClass instanceof ParameterizedType);

		Type[] typeArguments = ((ParameterizedType) superClass).getActualTypeArguments();
		Preconditions.checkState(typeArguments != null);
		Preconditions.checkState(typeArguments.length == 1);
		Type type = typeArguments[0];
		Preconditions.checkState(type instanceof Class);
		return (Class<T>) type;
	}

	protected void addTabs(final JTabbedPane metaDataTabs) {
		// Tabs get consecutive indexes: with both optional tabs the order is descriptive 0,
		// technical 1 and analysis 2, and without the technical tab the analysis tab is at 1.
		int tabIndex = 0;

		metaDataTabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Descriptive.Title"), null, descriptiveTab, null, tabIndex++);
		if(hasTechnicalTab()) {
			metaDataTabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Technical.Title"), null, technicalTab, null, tabIndex++);
			// The technical tab is still shown but disabled when technical metadata could not be
			// loaded.
			metaDataTabs.setEnabledAt(tabIndex-1, technicalMetadata != null);
		}
		if (hasAnalysisTab()) {
			metaDataTabs.insertTab(Resources.getString("MetaDataPanel.Tabs.Analysis.Title"), null, analysisTab, null, tabIndex++);
		}
	}

	protected void refreshDescriptiveUi() {
		log.debug("Updating descriptive metadata UI");
		int width = 910;
		// The title is clipped to 910 pixels in the header font before it is shown.
		String clippedString = SwingUtilities2.clipStringIfNecessary(null, headerText.getFontMetrics(headerText.getFont()), getTitle(), width);
		headerText.setText(clippedString);

		// The whole form is rebuilt, which creates every field, listener and the marker model
		// anew.
		descriptiveTab.removeAll();
		descriptiveTab.add(createDescriptivePanel(), new CC().grow());
		descriptiveTab.validate();
	}

	protected Component createAnalysisContent() {
		return new JPanel();
	}

	protected void refreshTechnicalTab() {
		refreshTechnicalUi();
	}

	protected void refreshTechnicalUi() {
		log.debug("Updating technical metadata UI");

		technicalContent.removeAll();
		technicalContent.add(createTechnicalSummary(), "growx, top left");
		technicalContent.validate();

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

	protected void refreshAnalysisUi() {
		analysisTab.removeAll();
		analysisTab.add(createAnalysisContent(), new CC().grow());
	}

	/**
	 * Stores the whole descriptiveMetadata object and then publishes a metadata change for the
	 * item. If a ResourceException is thrown, an error dialog opens over this panel's window and
	 * nothing is published.
	 */
	private void saveMetadata() {
		try {
			metadataStore.saveMetadataForContext(metadataSource, descriptiveMetadata);
			TransferEvents.publishMetadataChanged(projectSession, metadataSource, log);
		} catch (ResourceException e1) {
			ErrorDialogs.showError(actionFactory, SwingUtilities.getWindowAncestor(this), e1);
		}
	}

	/**
	 * After the button's own action, focus moves back to this panel; the same button is returned
	 * so the call can be used inline.
	 */
	public AbstractButton registerFocusAction(AbstractButton button) {
		button.addActionListener(focusRequester);
		return button;
	}

	/**
	 * Request focus on the descriptive metadata panel, auto-switching the tab if needed.
	 */
	void focusDescriptiveTab() {
		// When the tab has to change, restoreFocus is queued with invokeLater so it runs after the
		// events of the tab switch have been processed.
		if (tabbedPane.getSelectedIndex() != DESCRIPTIVE_TAB) {
			tabbedPane.setSelectedIndex(DESCRIPTIVE_TAB);
			SwingUtilities.invokeLater(this::restoreFocus);
			return;
		}
		restoreFocus();
	}

    /**
     * Request focus on the analysis tab, auto-switching if needed.
     */
    void focusAnalysisTab() {
        if (tabbedPane.getSelectedIndex() != ANALYSIS_TAB) {
            tabbedPane.setSelectedIndex(ANALYSIS_TAB);
            SwingUtilities.invokeLater(() -> focusNextInTab(ANALYSIS_TAB));
            return;
        }
        focusNextInTab(ANALYSIS_TAB);
    }

    /**
     * Remembers the field to focus and focuses the descriptive tab.
     */
    void setLastFocusedField(String fieldName) {
        lastFocusedFieldName = fieldName;
        focusDescriptiveTab();
    }

    /**
     * Returns the focused component's name only while the descriptive tab is selected and contains
     * the focus owner; a null or empty name gives null.
     */
    String getFocusedFieldName() {
        if (isDescriptiveFocused()) {
            Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner != null) {
                String name = focusOwner.getName();
                if (Strings.isNullOrEmpty(name)) {
                    return null;
                }
                return name;
            }
        }
        return null;
    }

    boolean isDescriptiveFocused() {
        Component owner = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        return owner != null && tabbedPane.getSelectedIndex() == DESCRIPTIVE_TAB &&
                SwingUtilities.isDescendingFrom(owner, tabbedPane.getSelectedComponent());
    }

    /**
     * Order of choices: do nothing when another tab is selected or the tab has no focus cycle
     * root. If focus is already inside the tab, move on to the next component. Otherwise focus the
     * remembered field by name, and if it is not found, the component that follows the tab in
     * traversal order.
     */
    private void restoreFocus() {
        // ensure we are on the correct tab
        if (tabbedPane.getSelectedIndex() != DESCRIPTIVE_TAB) {
            return;
        }

        Component selectedComponent = tabbedPane.getSelectedComponent();
        if (selectedComponent == null) {
            return;
        }

        // check if the metadata pane has been removed or not
        Container focusCycleRoot = selectedComponent.getFocusCycleRootAncestor();
        if (focusCycleRoot == null) {
            return;
        }

        // check if something is already focused
        Component permanentFocusOwner = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (permanentFocusOwner != null && SwingUtilities.isDescendingFrom(permanentFocusOwner, selectedComponent)) {
            focusNextInTab(DESCRIPTIVE_TAB);
            return;
        }

        // restore the focus to the last field being used
        Component target = null;
        if (lastFocusedFieldName != null && selectedComponent instanceof Container) {
            target = findComponentByName((Container) selectedComponent, lastFocusedFieldName);
        }

        if (target != null) {
            target.requestFocusInWindow();
            return;
        }

        // default to the first elements in the traversal order
        focusNextInTab(DESCRIPTIVE_TAB);
    }

	/**
	 * Asks the focus cycle root's traversal policy for the component after the tab's panel, and
	 * does nothing when a different tab is selected or the panel has no focus cycle root.
	 */
	private void focusNextInTab(int tabIndex) {
		if (tabbedPane.getSelectedIndex() != tabIndex) {
			return;
		}
		Component selectedComponent = tabbedPane.getSelectedComponent();
		if (selectedComponent == null) {
			return;
		}

		Container root = selectedComponent.getFocusCycleRootAncestor();
		if (root == null) {
			return;
		}

		Component firstFocusable = root.getFocusTraversalPolicy().getComponentAfter(root, selectedComponent);
		if (firstFocusable != null) {
			firstFocusable.requestFocusInWindow();
		}
	}

	@Nullable
	private Component findComponentByName(@Nonnull Container container, @Nonnull String name) {
		for (Component component : container.getComponents()) {
			if (name.equals(component.getName())) {
				return component;
			}
			if (component instanceof Container) {
				Component result = findComponentByName((Container) component, name);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the resource so that an adapter can add fake technical metadata or decorate the resource.
	 *
	 * @param resource the resource to decorate.
	 * @return the wrapped adapter
	 */
	public abstract RegularFile wrapMetadataSource(RegularFile resource);

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + metadataSource.getLabel();
	}

	/**
	 * Hands the text of one descriptive field to its receiver once typing has paused, and saves
	 * the panel's metadata. An empty text is handed on as null.
	 */
	private static class FieldChangeListener extends DebouncedDocumentListener {

		final MetadataPanel<?> panel;
		final String name;
		final JTextComponent field;
		final Consumer<String> receiver;

		FieldChangeListener(MetadataPanel<?> panel, int delay, String name, JTextComponent field, Consumer<String> receiver) {
			super(delay);
			this.panel = panel;
			this.name = name;
			this.field = field;
			this.receiver = receiver;
		}

		@Override
		protected void onTimeout() {
			log.debug("field {} changed for {}", name, panel.metadataSource);
			// The receiver runs before the save, so the saved metadata already holds the new
			// value.
			receiver.accept(Strings.emptyToNull(field.getText()));
			panel.saveMetadata();
		}
	}

	/**
	 * Stores the description once typing has paused and saves the panel's metadata. An empty text
	 * is stored as null.
	 */
	private static class DescriptionChangeListener extends DebouncedDocumentListener {

		final MetadataPanel<?> panel;
		final JTextComponent area;

		DescriptionChangeListener(MetadataPanel<?> panel, int delay, JTextComponent area) {
			super(delay);
			this.panel = panel;
			this.area = area;
		}

		@Override
		protected void onTimeout() {
			// The description is set before the save, so the saved metadata already holds the new
			// text.
			panel.descriptiveMetadata.setDescription(Strings.emptyToNull(area.getText()));
			panel.saveMetadata();
		}
	}
}
