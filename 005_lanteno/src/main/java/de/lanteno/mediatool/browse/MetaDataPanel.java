/*
 * Builds a Swing panel that shows and edits the metadata of one browsed media item: a split pane
 * with a subclass-supplied left component and a tab pane holding a descriptive tab and, when the
 * subclass enables them, technical and analysis tabs. The constructor loads technical data of the
 * subclass's type argument T (optional) and ClipMetadata (required) from the wrapped file; buildUI
 * must run afterwards to create the tabs, fill them through the refresh methods and subscribe to
 * media-change and shutdown events, which dispose removes again. Descriptive edits write the
 * ClipMetadata back through the MediaItemService and then notify through MetaDataStore. The name
 * of the last focused descriptive component is kept in a static field shared by all instances, so
 * focus can be restored when the tab is shown again.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionSource;
import de.lanteno.app.events.EventBus;
import de.lanteno.app.events.ShutdownEvent;
import de.lanteno.app.events.Subscription;
import de.lanteno.base.Checks;
import de.lanteno.base.Filters;
import de.lanteno.base.LifecycleService;
import de.lanteno.model.ClientContext;
import de.lanteno.content.RegularFile;
import de.lanteno.model.util.MediaNames;
import de.lanteno.media.av.formats.KeywordMedia;
import de.lanteno.media.av.formats.TimedMedia;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.MarkerTimes;
import de.lanteno.media.components.cache.ClipMetadata;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MediaRecord;
import de.lanteno.media.components.cache.MediaRecordBuilder;
import de.lanteno.media.components.cache.MediaRecordFilters;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.mediamanager.MediaChangedEvent;
import de.lanteno.media.components.mediamanager.MetaDataStore;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.SystemIdItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.clips.CreateClipsAction;
import de.lanteno.mediatool.menus.markers.MarkerMenuBuilder;
import de.lanteno.mediatool.metadata.AddMarkerAction;
import de.lanteno.mediatool.metadata.AvidMarkerAction;
import de.lanteno.mediatool.metadata.DeleteMarkersAction;
import de.lanteno.mediatool.metadata.EditMarkerAction;
import de.lanteno.mediatool.metadata.TimecodeRange;
import de.lanteno.mediatool.metadata.components.RatingComponent;
import de.lanteno.mediatool.metadata.components.TaggingComponent;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.services.ServiceType;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.support.format.DateFormats;
import de.lanteno.support.input.InputMapBuilder;
import de.lanteno.swing.ComponentPopupMenu;
import de.lanteno.swing.ComponentStack;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SuggestionListModel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.event.DelegatingPropertyChangeListener;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.text.TextComponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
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
import javax.swing.Action;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

/**
 * Base for type-specific metadata panels; T is resolved at runtime from the subclass's generic
 * superclass by getDataType, so subclasses must extend this class directly with a concrete class
 * as type argument.
 */
public abstract class MetaDataPanel<T> extends JPanel implements LifecycleService {

    static final Logger log = LoggerFactory.getLogger(MetaDataPanel.class);

    /**
     * Prefix of the preference keys under which resized component heights are stored; heightKeyFor
     * appends the component name.
     */
    private static final String componentHeightKey = "metaDataPanel.componentHeight";

    /**
     * Delay handed to every description and text-field change listener created by this panel.
     */
    private static final int debounceDelay = 500;
    /**
     * The descriptive tab is always inserted first by addTabs, so focus and tab logic rely on it
     * sitting at index 0.
     */
    public static final int DESCRIPTIVE_TAB_INDEX = 0;

    protected final BrowseItem mediaItem;
    protected final RegularFile metaData;
    protected JTextComponent headerField;
    protected JPanel technicalHeaderPanel;
    protected JPanel technicalPanel;
    protected JPanel descriptivePanel;
    protected final AppContext hostSystem;
    protected final PlaybackChecker serviceRegistry;
    protected final Scheduler scheduler;
    protected final MetadataCache mediaFactory;
    protected final ProviderRegistry mediaSessions;
    protected final Application actionFactory;
    protected final DateFormats dateFormat;
    protected final ComponentStack componentStack;
    protected ClipMetadata descriptiveData;
    protected JPanel analysisPanel;
    protected final MediaItemService metaDataWriter;
    private ApplicationContext configuration;
    /**
     * Stays null when loading it failed in the constructor; addTabs then disables the technical
     * tab.
     */
    protected T technicalData;

    /**
     * Only created in createDescriptivePanel when hasMarkers is true; holds the item's markers
     * minus those of type "subclip".
     */
    SuggestionListModel<MediaRecord> markerModel;
    boolean updating = false;
    protected final EventBus eventBus;
    protected JTabbedPane tabbedPane;
    /**
     * Tab index requested before buildUI created the tab pane; buildUI applies it once the tabs
     * exist.
     */
    private int selectedTabIndex;
    private Subscription<MediaChangedEvent> mediaChangeListener;
    private Subscription<ShutdownEvent> disposeListener;
    private JSplitPane splitPane;

    /**
     * Shared listener that addFocusOnAction attaches to buttons so the panel itself takes keyboard
     * focus after their action runs.
     */
    protected final ActionListener focusRequestListener = (arg) -> {
        requestFocusInWindow();
    };

    /**
     * Static, so the remembered name is shared by every panel instance; it is set by the focus
     * listener of the descriptive panel and by setLastFocusedName.
     */
    private static String lastFocusedComponentName;

    /**
     * Calls the abstract wrapMetaData and getDataType before any subclass constructor body has
     * run, so overrides must not depend on subclass fields.
     */
    public MetaDataPanel(Application actionFactory, AppContext hostSystem, PlaybackChecker serviceRegistry, ProviderRegistry mediaSessions, Scheduler scheduler,
                         EventBus eventBus, MetadataCache mediaFactory, MediaItemService metaDataWriter, ApplicationContext configuration, BrowseItem mediaItem) {
        this.actionFactory = actionFactory;
        this.hostSystem = hostSystem;
        this.serviceRegistry = serviceRegistry;
        this.mediaSessions = mediaSessions;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.metaDataWriter = metaDataWriter;
        this.configuration = configuration;
        // Only mediaFactory and mediaItem are checked; the other collaborators are stored as
        // given.
        Preconditions.checkNotNull(mediaFactory);
        Preconditions.checkNotNull(mediaItem);
        this.mediaFactory = mediaFactory;
        this.mediaItem = mediaItem;
        componentStack = new ComponentStack();
        // Resizable stack entries are kept between 40 and 1000 scaled pixels high with a scaled
        // 5-pixel gap below each.
        componentStack.setMinimumComponentSize(new Dimension(10, DpiScaler.scale(40)));
        componentStack.setMaximumComponentSize(new Dimension(Integer.MAX_VALUE, DpiScaler.scale(1000)));
        componentStack.setComponentInsets(new Insets(0, 0, DpiScaler.scale(5), 0));
        componentStack.setResizable(true);
        // Each time the user resizes a registered component its new minimum height is saved under
        // its name, and registerComponent restores it the next time the panel is built.
        componentStack.setResizeListener(component -> {
            configuration.getPreferences().putInt(heightKeyFor(component.getName()), component.getMinimumSize().height);
        });
        dateFormat = DateFormats.of(FormatStyle.FULL, FormatStyle.SHORT);

        metaData = wrapMetaData(mediaItem.getMediaItem());

        try {
            // Any failure is swallowed here, leaving technicalData null.
            this.technicalData = metaData.get(getDataType());
        } catch (Exception e) {
            // technical metadata is optional; without it the technical tab is disabled
            log.debug("error getting technical metadata ", e);
        }

        try {
            // Unlike technical data, descriptive data is mandatory: a failure aborts construction
            // with a RuntimeException.
            this.descriptiveData = metaData.get(ClipMetadata.class);
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving metatata", e);
        }

        setBorder(BorderFactory.createEmptyBorder());
    }

    RegularFile getMetaData() {
        return metaData;
    }

    /**
     * Before buildUI the index is only stored; afterwards it is applied directly, and an index at
     * or past the tab count is ignored.
     */
    public void setSelectedTab(int tabIndex) {
        if (tabbedPane != null && tabIndex >= tabbedPane.getTabCount()) {
            return;
        }
        if (tabbedPane != null) {
            tabbedPane.setSelectedIndex(tabIndex);
        } else {
            selectedTabIndex = tabIndex;
        }
    }

    /**
     * Mirrors setSelectedTab: the live selection once the tab pane exists, otherwise the stored
     * request.
     */
    public int getSelectedTab() {
        if (tabbedPane != null) {
            return tabbedPane.getSelectedIndex();
        } else {
            return selectedTabIndex;
        }
    }

    /**
     * Requires buildUI to have run, since splitPane is created there.
     */
    public int getDividerLocation() {
        return splitPane.getDividerLocation();
    }

    /**
     * Despite its name the argument is a divider position; it is applied later on the event thread
     * and clamped to the split pane's maximum, so asking for 900 when the maximum is 700 sets 700.
     */
    public void setDividerLocation(int tabIndex) {
        SwingUtilities.invokeLater(() -> {
            int location = splitPane.getMaximumDividerLocation();
            log.debug("setting h divider location to {}, max {}", tabIndex, location);
            splitPane.setDividerLocation(Math.min(tabIndex, location));
        });
    }

    /**
     * Default of -1 means no preferred tab; subclasses may override.
     */
    public int getPreferredTabIndex() {
        return -1;
    }

    /**
     * Default does nothing; subclasses may override to react to divider moves.
     */
    public void onDividerChanged(int location) {
    }

    /**
     * Hook: return true in a subclass to get an analysis tab from addTabs.
     */
    protected boolean hasAnalysisTab() {
        return false;
    }

    /**
     * Hook: return true in a subclass to get a technical tab, which is disabled when technicalData
     * is null.
     */
    protected boolean hasTechnicalTab() {
        return false;
    }

    protected abstract Component createLeftComponent();

    /**
     * Default time base used for marker times and createMediaValue unless a subclass overrides it.
     */
    protected TimeBase getTimeBase() {
        return TimeBase.of(1L, 1000L);
    }

    /**
     * Rebuilt from scratch by every refreshDescriptiveUI call; each text field, the description,
     * rating and tags are wired to write their value into descriptiveData, and all inputs are
     * disabled when the writer reports the item cannot be edited.
     */
    protected Component createDescriptivePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("insets " + DpiScaler.scale(10) + ", fillx, top left", "[growprio 0][" + DpiScaler.scale(10) + ":, growprio 100]"));

        // Records the name of any component inside this panel that becomes the permanent focus
        // owner, which restoreFocus later looks up again.
        PropertyChangeListener listener = (e) -> {
            Component newValue = (Component) e.getNewValue();
            if (newValue != null && SwingUtilities.isDescendingFrom(newValue, panel)) {
                lastFocusedComponentName = newValue.getName();
            }
        };
        // The listener is registered with the global keyboard focus manager and also kept on the
        // panel as a client property.
        FocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", new DelegatingPropertyChangeListener(listener));
        panel.putClientProperty("focusChangeListener", listener);

        try {

            final SystemIdItem systemIdItem = metaData.get(SystemIdItem.class);
            // Editing is decided once per build; a read-only item gets an amber warning icon and
            // text above the fields.
            final boolean editingEnabled = this.metaDataWriter.canEdit(systemIdItem);
            if (!editingEnabled) {
                final Icon icon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.getPath(), IconSize.X_LARGE, Theme.AMBER);
                panel.add(new JLabel(icon), "ay top, ax center, gaptop " + DpiScaler.scale(14));

                final JTextComponent warning = TextComponents.createTextArea(Resources.getString("MetaDataPanel.Tabs.Descriptive.Warnings.ReadOnlyMode"), 0, 3);
                warning.setForeground(Theme.AMBER);
                panel.add(warning, "growx, gaptop " + DpiScaler.scale(5) + ", gapbottom " + DpiScaler.scale(10) + ", gapright " + DpiScaler.scale(10) + ", wrap");
            }

            // title
            addTextField(panel, "Title", descriptiveData.getTitle(), editingEnabled, (v) -> descriptiveData.setTitle(v));

            // description
            panel.add(UI.label(Resources.getString("DescriptiveMetaData.Description")), UI.labelConstraints().alignY("top").gapTop("5"));
            JTextArea descriptionArea = new JTextArea(3, 20);
            descriptionArea.setName("description");
            descriptionArea.setLineWrap(true);
            descriptionArea.setWrapStyleWord(true);
            JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
            descriptionScrollPane.setName("descriptionScrollPane");
            panel.add(descriptionScrollPane, "growx, pushx, wmin 0, wrap");

            descriptionArea.setText(descriptiveData.getDescription());
            descriptionArea.setCaretPosition(0);
            // Description edits go through a DescriptionChangeListener given the shared delay
            // instead of saving on each keystroke.
            descriptionArea.getDocument().addDocumentListener(new DescriptionChangeListener(this, debounceDelay, descriptionArea));
            descriptionArea.setEnabled(editingEnabled);
            // Registered after setName, because registerComponent requires a non-empty name for
            // its height preference key.
            registerComponent(descriptionScrollPane);

            // rating
            panel.add(UI.label(Resources.getString("DescriptiveMetaData.Rating")), UI.labelConstraints());
            RatingComponent rating = new RatingComponent(descriptiveData.getRating());
            // Rating changes are written and saved immediately, without a delay.
            rating.addRatingListener(e -> {
                descriptiveData.setRating(rating.getRating());
                saveMetaData();
            });
            panel.add(rating, new CC().wrap());
            rating.setEnabled(editingEnabled);

            ClientContext clientContext = metaData.getDescriptor().getMediaType();

            // Reel, scene, shot, take and angle fields appear for video and audio items only;
            // camera is added for video alone.
            if (Filters.oneOf(new ClientContext[]{ClientContext.VIDEO, ClientContext.AUDIO}).apply(clientContext)) {
                addTextField(panel, "Reel", descriptiveData.getReel(), editingEnabled, (v) -> descriptiveData.setReel(v));
                addTextField(panel, "Scene", descriptiveData.getScene(), editingEnabled, (v) -> descriptiveData.setScene(v));
                addTextField(panel, "Shot", descriptiveData.getShot(), editingEnabled, (v) -> descriptiveData.setShot(v));
                addTextField(panel, "Take", descriptiveData.getTake(), editingEnabled, (v) -> descriptiveData.setTake(v));
                addTextField(panel, "Angle", descriptiveData.getAngle(), editingEnabled, (v) -> descriptiveData.setAngle(v));
            }

            if (clientContext == ClientContext.VIDEO) {
                addTextField(panel, "Camera", descriptiveData.getCamera(), editingEnabled, (v) -> descriptiveData.setCamera(v));
            }

            TaggingComponent tagging = new TaggingComponent(descriptiveData, metaDataWriter);
            // Tag changes save at once through saveMetaData.
            tagging.setChangeListener((items) -> saveMetaData());
            tagging.build();
            addFocusOnAction(tagging.getButton());
            tagging.getTagField().setName("tagging");
            tagging.getScrollPane().setName("tagsScrollPane");
            registerComponent(tagging.getScrollPane());

            tagging.addTo(panel);
            tagging.setEditingEnabled(editingEnabled);

            if (technicalData instanceof KeywordMedia) {
                KeywordMedia keywordMedia = (KeywordMedia) technicalData;
                List<String> keywords = keywordMedia.getKeywords();
                // Keywords are shown read-only and only when the format supports them and the list
                // is non-empty, joined as comma-separated text.
                if (keywordMedia.getFormat().supportsKeywords() && keywords != null && !keywords.isEmpty()) {
                    panel.add(UI.label(Resources.getString("MetaDataPanel.Tabs.Descriptive.Labels.Keywords")), UI.labelConstraints().alignY("top").gapTop("5"));
                    JTextArea keywordsArea = new JTextArea(3, 20);
                    keywordsArea.setName("keywords");
                    keywordsArea.setLineWrap(true);
                    keywordsArea.setWrapStyleWord(true);
                    keywordsArea.setEditable(false);
                    panel.add(new JScrollPane(keywordsArea), new CC().growX().wrap());
                    keywordsArea.setText(String.join(", ", keywords));
                    keywordsArea.setCaretPosition(0);
                }
            }

            if (hasMarkers()) {
                // Start value of the timed media, or -1 when there is no technical data.
                long startTimeFrames = technicalData != null ? ((TimedMedia) technicalData).getStart().value : -1L;

                // markers
                panel.add(UI.label(Resources.getString("DescriptiveMetaData.Markers")), UI.labelConstraints().alignY("top").gapTop("" + DpiScaler.scale(5)));
                // Markers of type "subclip" are filtered out of the list.
                this.markerModel = new SuggestionListModel<MediaRecord>(descriptiveData.getMarkers(Predicates.not(MediaRecordFilters.ofType("subclip"))));

                final JXList markerList = new MarkerList(this, markerModel);
                markerList.setName("markers");
                markerList.setVisibleRowCount(6);

                final TimeBase markerTimeBase = this.getTimeBase();

                // The zero offset depends on the "zeroBasedTimeCode" preference and is 0 when the
                // technical data is not timed media.
                final long zeroOffsetFrames = technicalData instanceof TimedMedia ? MarkerTimes.getZeroOffset((TimedMedia) technicalData, configuration.getPreferences().getBoolean("zeroBasedTimeCode")) : 0L;
                markerList.setCellRenderer(new MarkerCellRenderer(this, markerTimeBase, zeroOffsetFrames));

                markerList.setHighlighters(new Highlighter[]{
                        HighlighterFactory.createSimpleStriping(Theme.STRIPE)
                });

                // The popup menu is emptied and refilled every time it opens, so its actions
                // always see the current selection.
                markerList.setComponentPopupMenu(new ComponentPopupMenu(markerList, (jPopupMenu, point) -> {

                    jPopupMenu.removeAll();

                    final List<MediaRecord> selected = new ArrayList<>();
                    for (Object i : markerList.getSelectedValues()) {
                        selected.add((MediaRecord) i);
                    }

                    // Editing gets a marker only when exactly one is selected; with none or
                    // several it receives null.
                    final MediaRecord singleSelection = markerList.getSelectedValues().length == 1 ? (MediaRecord) markerList.getSelectedValue() : null;
                    final SelectionSource selectionSource = new SelectionSource<>(new Selection(selected));

                    jPopupMenu.add(actionFactory.createAction(EditMarkerAction.class, markerTimeBase, metaData,
                            Resources.format("Actions.Ellipsify", new Object[]{Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.ContextMenue.Edit")}), singleSelection,
                            TimecodeRange.of(technicalData instanceof TimedMedia ? MarkerTimes.getZeroOffset((TimedMedia) technicalData, configuration.getPreferences().getBoolean("zeroBasedTimeCode")) : 0L, markerTimeBase.convert(startTimeFrames))));
                    jPopupMenu.add(actionFactory.createAction(DeleteMarkersAction.class, metaData, selectionSource));

                    // The Avid marker action is offered only while that service is available on
                    // the host system.
                    if (hostSystem.isAvailable(ServiceType.AVID)) {
                        jPopupMenu.addSeparator();
                        jPopupMenu.add(actionFactory.createAction(AvidMarkerAction.class, technicalData, selectionSource));
                    }

                    // Marker menu entries and clip creation are limited to video and audio items.
                    if (clientContext == ClientContext.VIDEO || clientContext == ClientContext.AUDIO) {

                        jPopupMenu.addSeparator();
                        jPopupMenu.add(((MarkerMenuBuilder) actionFactory.getRegistry().lookup(MarkerMenuBuilder.class))
                                .forItems(new Selection(metaData)).build(new Selection(selected)));

                        jPopupMenu.addSeparator();
                        jPopupMenu.add(actionFactory.createAction(CreateClipsAction.class, markerModel.getElementsAt(markerList.getSelectedIndices()), metaData, this));
                    }
                }));

                markerList.addMouseListener(new de.lanteno.mediatool.browse.MarkerMouseAdapter(this, markerList));
                markerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

                final JScrollPane markerScrollPane = new JScrollPane(markerList);

                markerScrollPane.setName("markerListScrollPane");
                // The marker list scroll pane joins the resizable component stack, so its height
                // is remembered like the description and tag areas.
                registerComponent(markerScrollPane);

                panel.add(markerScrollPane, new CC().growX().wrap().minWidth("min").width("min"));

                final JButton add = new JButton(Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.Buttons.Add"));
                add.addActionListener((e) -> {

                    // Like the popup, the add button uses a zero offset when technicalData is not
                    // a TimedMedia.
                    long offset = technicalData instanceof TimedMedia ? MarkerTimes.getZeroOffset((TimedMedia) technicalData, configuration.getPreferences().getBoolean("zeroBasedTimeCode")) : 0L;

                    long l = getTimeBase().convert(startTimeFrames);

                    // Each press starts a fresh MediaRecordBuilder from a new media value in the
                    // panel's time base.
                    MediaRecordBuilder builder = new MediaRecordBuilder(createMediaValue());
                    actionFactory.createAction(AddMarkerAction.class, builder, markerTimeBase.convert(startTimeFrames), markerTimeBase,
                            TimecodeRange.of(offset, l), metaData).actionPerformed(e);
                });

                addFocusOnAction(add);
                panel.add(add, new CC().skip().split());

                final Action cutAction = new CutMarkerAction(this, markerList);
                final JButton cutMarkerButton = new JButton(cutAction);
                // Starts disabled; the selection listener below re-enables it whenever the cut
                // action reports itself enabled.
                cutMarkerButton.setEnabled(false);

                // Disables the list's binding for meta V while the list's "cut" entry is pointed
                // at the marker cut action.
                markerList.getInputMap().put(KeyStroke.getKeyStroke("meta V"), "none");
                markerList.getActionMap().put("cut", cutAction);

                panel.add(cutMarkerButton, new CC().wrap());
                markerList.addListSelectionListener((e) -> cutMarkerButton.setEnabled(cutAction.isEnabled()));

            }

        } catch (Exception e) {
            // Any failure while building the tab, including reading SystemIdItem, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        final JScrollPane scroll = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Scroll step is 10 scaled pixels on macOS and 5 elsewhere.
        scroll.getVerticalScrollBar().setUnitIncrement(Platform.isMacOs() ? DpiScaler.scale(10) : DpiScaler.scale(5));

        return scroll;
    }

    /**
     * Restores a previously saved minimum height for the component, if one is stored under its
     * name, before adding it to the stack.
     */
    private void registerComponent(Component component) {
        Checks.requireNonEmpty(component.getName(), "Name must be set on the component");
        if (configuration.getPreferences().contains(heightKeyFor(component.getName()))) {
            component.setMinimumSize(new Dimension(0, configuration.getPreferences().getInt(heightKeyFor(component.getName()))));
        }
        this.componentStack.addComponent(component);
    }

    /**
     * For a component named "descriptionScrollPane" this yields
     * "metaDataPanel.componentHeight.descriptionScrollPane".
     */
    @Nonnull
    private String heightKeyFor(final String component) {
        return componentHeightKey + "." + component;
    }

    /**
     * For name "Title" the label text comes from key "DescriptiveMetaData.Title" and the field is
     * named "title"; the named field is what focus restoring searches for.
     */
    private void addTextField(JPanel panel, String name, String value, boolean editingEnabled, Consumer<String> consumer) {
        panel.add(UI.label(Resources.getString("DescriptiveMetaData." + name)), UI.labelConstraints());
        JTextField component;
        component = new JTextField();
        component.setName(name.toLowerCase(Locale.ENGLISH));
        component.setColumns(20);
        panel.add(component, "growx, pushx, wmin 0, wrap");
        component.setText(value);
        component.setCaretPosition(0);
        component.setEnabled(editingEnabled);
        // Edits reach the consumer through a FieldChangeListener given the shared delay, the field
        // name and the consumer.
        component.getDocument().addDocumentListener(new FieldChangeListener(this, debounceDelay, name, component, consumer));
    }

    protected MediaValue createMediaValue() {
        return MediaValue.of(getTimeBase());
    }

    /**
     * Uses the title unless it is null or empty, in which case the display name derived from the
     * file path is shown.
     */
    private String getHeaderText() {
        String title = Strings.emptyToNull(descriptiveData.getTitle());
        if (title != null) {
            return title;
        }
        return MediaNames.displayName(metaData.getPath());
    }

    /**
     * Hook: return true to get the marker list, its buttons and its popup menu on the descriptive
     * tab.
     */
    protected boolean hasMarkers() {
        return false;
    }

    /**
     * Subclasses that enable markers and receive marker changes must override this; the default
     * throws.
     */
    protected void onMarkerChanged(MediaRecord value) {
        throw new IllegalStateException("this should either be overridden or not called");
    }

    /**
     * Order matters: the tab panels must exist before addTabs inserts them, headerField before
     * refreshDescriptiveUI measures its font, and the refresh methods fill the tabs before the
     * event subscriptions are made.
     */
    protected void buildUI(Container container) {
        container.setLayout(new MigLayout("fill, insets 0"));
        setBorder(BorderFactory.createEmptyBorder());
        this.tabbedPane = new JTabbedPane(SwingConstants.TOP);
        tabbedPane.setMinimumSize(DpiScaler.scaledDimension(445, 650));
        descriptivePanel = new JPanel(new GridLayout());
        descriptivePanel.setName("descriptive");
        technicalPanel = new JPanel(new GridLayout());
        technicalPanel.setName("technicalMetaData");
        analysisPanel = new JPanel(new GridLayout());
        analysisPanel.setName("analysis");

        /* Bind the focus-player action while the focus is inside the tabs */
        InputMapBuilder.forComponent(tabbedPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .bind("MetadataFocusPlayer", new MetadataFocusPlayerAction(this))
                .install();

        addTabs(tabbedPane);
        // Applies an index stored by setSelectedTab before the tab pane existed, ignoring it when
        // out of range.
        if (selectedTabIndex != -1 && selectedTabIndex < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(selectedTabIndex);
        }

        headerField = TextComponents.createHeader(110, 1);
        ComponentUtils.setWrapMode(headerField, 1);
        ComponentUtils.setDecoration(headerField, 2);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        splitPane.setLeftComponent(createLeftComponent());

        splitPane.setRightComponent(tabbedPane);
        splitPane.setDividerSize(1);
        // A resize weight of 1 gives all extra width to the left component, so the tab pane keeps
        // its width.
        splitPane.setResizeWeight(1);

        container.add(splitPane, "grow");

        refreshTechnicalUI();
        refreshDescriptiveUI();
        refreshAnalysisUI();

        this.mediaChangeListener = new MediaChangedListener(this);
        this.eventBus.subscribe(mediaChangeListener, MediaChangedEvent.class);
        // A shutdown event disposes this panel, which removes both subscriptions.
        this.disposeListener = (event) -> dispose();
        this.eventBus.subscribe(disposeListener, ShutdownEvent.class);
    }

    /**
     * Only unsubscribes the two listeners that buildUI registered; it expects buildUI to have run.
     */
    @Override
    public void dispose() {
        this.eventBus.unsubscribe(mediaChangeListener);
        this.eventBus.unsubscribe(disposeListener);
    }

    /**
     * For a subclass declared as extending MetaDataPanel with type argument X this returns
     * X.class; any other shape, such as a deeper subclass or a type variable argument, fails the
     * state checks.
     */
    protected Class<T> getDataType() {
        Type type = getClass().getGenericSuperclass();
        Preconditions.checkState(type instanceof ParameterizedType);
        ParameterizedType paramType = (ParameterizedType) type;
        Type[] typeArguments = paramType.getActualTypeArguments();
        Preconditions.checkState(typeArguments != null);
        Preconditions.checkState(typeArguments.length == 1);
        Type t2 = typeArguments[0];
        Preconditions.checkState(t2 instanceof Class);
        return (Class<T>) t2;
    }

    /**
     * Tabs are inserted in a fixed order with a running index: with both optional tabs they are at
     * 0, 1 and 2, while without the technical tab the analysis tab takes index 1.
     */
    protected void addTabs(JTabbedPane tabbedPanel) {
        int tabIndex = DESCRIPTIVE_TAB_INDEX;
        /* DESCRIPTIVE TAB */
        tabbedPanel.insertTab(Resources.getString("MetaDataPanel.Tabs.Descriptive.Title"), null, descriptivePanel, null, tabIndex++);

        /* TECHNICAL TAB */

        if (hasTechnicalTab()) {
            tabbedPanel.insertTab(Resources.getString("MetaDataPanel.Tabs.Technical.Title"), null, technicalPanel, null, tabIndex++);
            // Uses tabIndex - 1 because the index has already been incremented past the tab just
            // inserted.
            tabbedPanel.setEnabledAt(tabIndex - 1, technicalData != null);
        }

        /* ANALYSIS TAB */
        if (hasAnalysisTab()) {
            tabbedPanel.insertTab(Resources.getString("MetaDataPanel.Tabs.Analysis.Title"), null, analysisPanel, null, tabIndex++);
        }
    }

    /**
     * Updates the header text and then replaces the whole descriptive tab content, dropping any
     * state held by the previous components.
     */
    protected void refreshDescriptiveUI() {
        log.debug("Updating descriptive metadata UI");
        // Header text is clipped to 910 pixels wide using the header field's current font metrics.
        final String tabName = SwingUtilities2.clipStringIfNecessary(null, headerField.getFontMetrics(headerField.getFont()), getHeaderText(), 910);
        headerField.setText(tabName);

        descriptivePanel.removeAll();
        descriptivePanel.add(createDescriptivePanel(), new CC().grow());
        descriptivePanel.validate();
    }

    protected Component createAnalysisComponent() {
        return new JPanel();
    }

    /**
     * Default refresh only rebuilds the technical tab.
     */
    protected void refreshUI() {
        refreshTechnicalUI();
    }

    /**
     * Replaces both the technical header and the technical tab content with fresh components from
     * the create hooks.
     */
    protected void refreshTechnicalUI() {
        log.debug("Updating technical metadata UI");
        technicalHeaderPanel.removeAll();
        technicalHeaderPanel.add(createTechnicalHeader(), "growx, top left");
        technicalHeaderPanel.validate();
        technicalPanel.removeAll();
        technicalPanel.add(createTechnicalComponent(), "grow");
        technicalPanel.validate();
    }

    protected Component createTechnicalComponent() {
        return new JPanel();
    }

    protected Component createTechnicalHeader() {
        return new JPanel();
    }

    /**
     * Replaces the analysis tab content with a fresh component from createAnalysisComponent.
     */
    protected void refreshAnalysisUI() {
        analysisPanel.removeAll();
        analysisPanel.add(createAnalysisComponent(), new CC().grow());
    }

    private void saveMetaData() {
        try {
            if (false) {
                throw (IOException) null;
            }
            // Writing comes first so the change notification sent next reflects the stored data.
            metaDataWriter.write(metaData, descriptiveData);
            MetaDataStore.notifyChanged(mediaSessions, metaData, log);

        } catch (IOException e) {
            // A write failure is shown in an error dialog attached to this panel's window.
            ErrorDialogs.show(actionFactory, SwingUtilities.getWindowAncestor(this), e);
        }
    }

    /**
     * Returns the same button so calls can be chained while building the UI.
     */
    protected AbstractButton addFocusOnAction(AbstractButton button) {
        button.addActionListener(focusRequestListener);
        return button;
    }

    /**
     * When the tab must be switched first, focus is restored in a later event so the switch has
     * taken effect.
     */
    void focusSelectedTab() {
        if (tabbedPane.getSelectedIndex() != DESCRIPTIVE_TAB_INDEX) {
            tabbedPane.setSelectedIndex(DESCRIPTIVE_TAB_INDEX);
            SwingUtilities.invokeLater(this::restoreFocus);
        } else {
            restoreFocus();
        }
    }

    /**
     * Overrides the remembered name for all panels, then moves focus to the descriptive tab.
     */
    void setLastFocusedName(String componentName) {
        lastFocusedComponentName = componentName;
        focusSelectedTab();
    }

    /**
     * Gives the name of the focus owner only while focus is inside the descriptive tab, and null
     * for an empty or missing name.
     */
    String getFocusedComponentName() {
        // Only matters for descriptive tab
        if (isDescriptiveTabFocused()) {
            Component focusedComponent = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusedComponent != null) {
                String name = focusedComponent.getName();
                if (Strings.isNullOrEmpty(name)) {
                    return null;
                } else {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * True only when there is a permanent focus owner, the descriptive tab is selected, and the
     * owner lies within that tab's content.
     */
    boolean isDescriptiveTabFocused() {
        Component focusedComponent = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        // If there is no focused component we might still be inside the tabs field but I don't know how to find out
        return focusedComponent != null
                && (tabbedPane.getSelectedIndex() == MetaDataPanel.DESCRIPTIVE_TAB_INDEX)
                && SwingUtilities.isDescendingFrom(focusedComponent, tabbedPane.getSelectedComponent());
    }

    /**
     * Acts only on the descriptive tab: when focus is already inside it, focus moves on to the
     * next component; otherwise the remembered component is focused, or the next component if it
     * cannot be found.
     */
    private void restoreFocus() {
        if (tabbedPane.getSelectedIndex() != DESCRIPTIVE_TAB_INDEX) {
            return;
        }
        Component component = tabbedPane.getSelectedComponent();
        if (component == null) {
            return;
        }
        Container cycleRoot = component.getFocusCycleRootAncestor();
        if (cycleRoot == null) {
            return;
        }
        Component focusedComponent = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focusedComponent != null && SwingUtilities.isDescendingFrom(focusedComponent, component)) {
            // Is the right tab but incorrect focused component
            focusNextComponent(DESCRIPTIVE_TAB_INDEX);
        } else {
            // Is right tab but does not have the remembered component focused
            Component oldComponent = null;
            if (lastFocusedComponentName != null && component instanceof Container) {
                oldComponent = findComponentByName((Container) component, lastFocusedComponentName);
            }
            if (oldComponent != null) {
                oldComponent.requestFocusInWindow();
            } else {
                focusNextComponent(DESCRIPTIVE_TAB_INDEX);
            }
        }
    }

    /**
     * Does nothing unless the given tab is selected; otherwise asks the focus cycle root's
     * traversal policy for the component after the tab's content and focuses it.
     */
    protected void focusNextComponent(int tabIndex) {
        if (tabbedPane.getSelectedIndex() != tabIndex) {
            return;
        }
        Component component = tabbedPane.getSelectedComponent();
        if (component == null) {
            return;
        }
        Container cycleRoot = component.getFocusCycleRootAncestor();
        if (cycleRoot == null) {
            return;
        }
        Component next = cycleRoot.getFocusTraversalPolicy().getComponentAfter(cycleRoot, component);
        if (next != null) {
            next.requestFocusInWindow();
        }
    }

    /**
     * Depth-first search in component order; a parent's own name is checked before its children,
     * and the first match wins.
     */
    @Nullable
    private Component findComponentByName(@Nonnull Container container, @Nonnull String name) {
        Component[] components = container.getComponents();
        for (Component c : components) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component cc = findComponentByName((Container) c, name);
                if (cc != null) {
                    return cc;
                }
            }
        }
        return null;
    }

    public abstract RegularFile wrapMetaData(RegularFile metaData);

    @Override
    public String toString() {
        // Shows the subclass's simple name and the metadata id, for example in log output.
        return getClass().getSimpleName() + " for " + metaData.getId();
    }
}
