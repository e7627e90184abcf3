/*
 * Shows the details of one media item in a card layout with three cards: loading progress, a
 * no-items placeholder and the content area. setCurrentItem runs on the event dispatch thread and
 * first checks the item's file and content type. It then switches to the progress card, stores the
 * item in pendingItem and starts a PanelLoader; an empty, unknown or unsupported item instead ends
 * on the no-items card. A SelectionIterator over the browse panel drives navigation: refresh steps
 * forward, reload steps back and contains2 jumps to a given item. Listeners added through
 * setSortOrder are called by notifyItemChanged, and focused key strokes go through
 * ActionForwarder.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterators;

import de.lanteno.base.Disposables;
import de.lanteno.base.HexUtil;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.Renderer;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions2.KeyBindings;
import de.lanteno.mediatool.actions2.PlayerController;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.SwingHelper;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailPanel extends JPanel implements BrowseModel2 {

	/**
	 * Card names: the constructor registers each card panel under one of these, and the show
	 * methods switch cards by the same names.
	 */
	private static final String CONTENT_CARD = "contentPane";
	private static final String PROGRESS_CARD = "progressPane";
	private static final String NO_ITEMS_CARD = "noItemsPane";

	/**
	 * Panel for the shown item, or null when none is shown; setSelectedIndex and getSource both
	 * depend on whether it is null.
	 */
	MetaDataPanel currentPanel;
	ViewItem currentItem;
	/**
	 * Holds a tab index requested through setSelectedIndex while no panel exists.
	 */
	int pendingPosition;
	int savedFirstIndex = -1;
	int savedPanelIndex = -1;
	Class[] savedFilterClasses;

	/**
	 * Obtained for BrowseModel2, so this panel's log lines appear under that logger's name.
	 */
	Logger logger = LoggerFactory.getLogger(BrowseModel2.class);

	@DeprecatedMarker SwingApplication browsePanel;

	@Injected PlaybackSupportChecker context;
	@Injected FeatureToggles cache;
	@Injected MediaManager typeFilter;
	@Injected SchedulerService scheduler;
	@Injected EventBus registry;
	@Injected MediaCache metadataReader;
	@Injected MetadataStore playerFactory;
	@Injected PlayerService playerSettings;
	@Injected PresetManager playerState;
	@Injected AppStorage previewCache;

	/**
	 * Read once per instance and used for both the loading label and the no-items label.
	 */
	private final Color inactiveTextColor = UIManager.getColor("textInactiveText");
	
	/**
	 * setUpdateSelection(false) around the search in contains2 keeps the browse selection from
	 * following each step of the walk.
	 */
	SelectionIterator itemIterator;
	private List<ItemChangeListener3> itemChangeListeners = new ArrayList<ItemChangeListener3>();

	/* The place where the item is stored while the metadata are loaded */
	AtomicReference<ViewItem> pendingItem = new AtomicReference<ViewItem>();

	JPanel contentPanel;
	private CardLayout cardLayout;
	JLabel noItemsLabel;
	private JPanel noItemsPanel;

	/**
	 * Throws NullPointerException with "null browse panel" when browse is null; the check must
	 * come before the debug line, which already dereferences browse.
	 */
	public DetailPanel(@DeprecatedMarker BrowsePanel browse) {
		super();

		Preconditions.checkNotNull(browse, "null browse panel");

		logger.debug("Creating detail panel for {}", browse.getFolder().getName());

		cardLayout = new CardLayout();
		setLayout(cardLayout);

		contentPanel = new JPanel(new MigLayout("insets 0, fill"));

		setFocusable(true);
		setBorder(BorderFactory.createEmptyBorder());
		itemIterator = new SelectionIterator(browse);

		// On a removal, the shown item is kept or replaced through the browse panel; on an
		// addition, an item is loaded when nothing is shown yet.
		browse.getSource().addListener(new BrowseModelListener4(this, browse));

		// On hide, this listener resets the overview of an audio/video view and saves the player's
		// filter classes.
		addComponentListener(new DetailVisibilityListener(this));

		JPanel progressPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
		JLabel progressLabel = new JLabel(Resources.getString("Browser.Detail.Labels.Loading"));
		SwingHelper.setFontSize(progressLabel, 36);
		progressLabel.setForeground(inactiveTextColor);
		progressLabel.setEnabled(false);
		progressPanel.add(progressLabel, "center");
		
		noItemsPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));

		noItemsLabel = new JLabel("<" + Resources.getString("Browser.Detail.Labels.NoItemAvailable") + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		SwingHelper.setFontSize(noItemsLabel, 36);
		noItemsLabel.setForeground(inactiveTextColor);
		noItemsLabel.setEnabled(false);
		noItemsPanel.add(noItemsLabel, "center");  // grown to fill card panel, centered in grown inner area

		// Starts hidden so that a short empty state does not flash the label; NoItemsDelayListener
		// reveals it 500 ms after the panel is shown.
		noItemsLabel.setVisible(false);
		
		/* The no-items label is revealed with a delay after the panel is shown */
		noItemsPanel.addComponentListener(new NoItemsDelayListener(this));
		
		// CardLayout shows the first component added, so the progress card is visible until the
		// first switch.
		add(progressPanel, PROGRESS_CARD);
		add(noItemsPanel, NO_ITEMS_CARD);
		add(contentPanel, CONTENT_CARD);

		installKeyBindings();
	}

	/**
	 * Chains a KeyBindings input map in front of the existing focused input map, so key strokes it
	 * lacks still reach the parent. Each binding of its own keys, which keys() lists without the
	 * parent's, is mapped to an ActionForwarder, so the same-named action of the current view
	 * runs. The new action map keeps the old one as its parent.
	 */
	private void installKeyBindings() {
		InputMap focusedWindowInputMap = new KeyBindings();
		focusedWindowInputMap.setParent(getInputMap());
		setInputMap(JComponent.WHEN_FOCUSED, focusedWindowInputMap);

		ActionMap actionMap = new ActionMap();
		actionMap.setParent(getActionMap());

		for(KeyStroke key : focusedWindowInputMap.keys()) {
			Object bindingForKey = focusedWindowInputMap.get(key);

			if(bindingForKey != null) {
				actionMap.put(bindingForKey, new ActionForwarder(this, bindingForKey));
			}
		}
		setActionMap(actionMap);
	}

	@Override
	public ViewItem getCurrent() {
		return currentItem;
	}

	@Override
	public int getSelectedIndex() {
		Preconditions.checkState(currentPanel != null, "No panel shown");
		return currentPanel.getSelectedTab();
	}

	@Override
	public void setSelectedIndex(int index) {
		if(currentPanel != null) {
			currentPanel.setSelectedTab(index);
		} else {
			pendingPosition = index;
		}
	}

	/**
	 * Clearing (null) first shows the no-items card and notifies listeners, and only then disposes
	 * the old panel, so a listener that calls getSource still reaches the old player. A non-null
	 * item whose file is null or missing is ignored with a warning, and the current UI stays as it
	 * is.
	 */
	final void setCurrentItem(ViewItem item) {
		EdtChecks.assertEdt();

		logger.debug("Setting current item to {}", item);
		// The guard keeps callerStack from building its string when tracing is off.
		if(logger.isTraceEnabled()) {
			logger.trace("Called from {}", HexUtil.callerStack(2, 10));
		}

		// Passed on to the PanelLoader, so the logged times cover loading as well.
		Stopwatch stopwatch = Stopwatch.createStarted();

		if(item == null) {
			pendingItem.set(null);
			currentItem = null;
			logger.debug("Built no item UI after {}", stopwatch);
			showNoItems();
			notifyItemChanged();
			logger.debug("Item changed published after {}", stopwatch);

			if(currentPanel != null) {
				Disposables.dispose(currentPanel);
			}
			currentPanel = null;
			return;
		}

		RegularFile source = item.getMediaSource();
		if(source == null) {
			logger.warn("Ignoring set current item request with viewItem that has a null item {}", item);
			return;
		}
		if(!source.exists()) {
			logger.warn("Ignoring set current item request with viewItem that has a non-existent item {}", item);
			return;
		}

		// From here on, unknown or unsupported types show the no-items card and return.
		showProgress();
		logger.debug("Switched to progress pane after {}", stopwatch);

		// Parent for the dialogs below.
		Window servicesWindow = SwingUtilities.getWindowAncestor(this);

		/* Check the item's content type is known and supported */
		try {
			ContentType2 contentType = source.getType();
			logger.debug("parsed content type {} for {}", contentType, source);

			if(contentType == null) {
				JOptionPane.showMessageDialog(servicesWindow,
						Resources.getString("DialogServices.Messages.ContentTypeCouldNotBeDeterminedFor") + source.getName(),
						Resources.getString("DialogServices.Messages.UnknownContentTye"), JOptionPane.WARNING_MESSAGE);
				// The recursive null call ends on the no-items card with currentItem cleared.
				setCurrentItem(null);
				return;
			}

			de.lanteno.content.MediaType category = contentType.getMediaType();
			// The item's media category must be one the media manager lists as supported.
			if(!typeFilter.getSupportedTypes().contains(category)) {
				logger.error("Item of unsupported type category set to currentItem: {}", contentType);
				setCurrentItem(null);
				return;
			}

		} catch(HeadlessException headlessException) {
			// Without a display the dialog cannot be shown, so the failure is rethrown unchecked
			// instead of clearing the item.
			throw new IllegalStateException(headlessException);
		} catch(IOException ioException) {
			ErrorDialogs.showError(browsePanel, servicesWindow, ioException);
			setCurrentItem(null);
			return;
		}

		logger.debug("Setting next item to {} after {}", item, stopwatch);

		// Set before the loader starts so that it can pick up the item from this shared reference.
		pendingItem.set(item);

		PanelLoader panelLoader = new PanelLoader(this, stopwatch);
		panelLoader.execute();

		logger.debug("setting item to {} took {}", item, stopwatch);
	}

	/**
	 * Returns Pausable when zebra painting is on and Renderer when it is active, in that order;
	 * returns an empty array if neither holds.
	 */
	protected Class[] collectFilterClasses(PlayerController controller) {
		List<Class> types = new ArrayList<Class>();

		PlaybackController playbackController = controller.getPlaybackController();
		// getService returns null when the service is absent; both checks treat that as "off".
		Pausable pausable = playbackController.getService(Pausable.class);

		if(pausable != null && pausable.isZebraEnabled()) {
			types.add(Pausable.class);
		}

		Renderer renderer = playbackController.getService(Renderer.class);
		if(renderer != null && renderer.isActive()) {
			types.add(Renderer.class);
		}

		return types.toArray(new Class[types.size()]);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public boolean hasSelection() {
		// Reports whether the iterator can move forward, not whether anything is selected.
		return itemIterator.hasNext();
	}

	@Override
	public void refresh() {
		// advance to the next item, if any
		if(itemIterator.hasNext()) {
			// At the end of the iteration nothing happens and the current item stays.
			setCurrentItem(itemIterator.nextItem());
		}
	}

	@Override
	public boolean contains2(ViewItem inputItem) {
		logger.debug("Attempt to set iteration to {}", inputItem);

		boolean found = false;

		try {
			itemIterator.setUpdateSelection(false);
			ViewItem current = getCurrent();

			if(Iterators.find(itemIterator, Predicates.equalTo(inputItem), null) != null) {
				setCurrentItem(inputItem);
				found = true;

			} else {
				itemIterator.reset();
				if(Iterators.find(itemIterator, Predicates.equalTo(current), null) == null) {
					logger.error("Cannot restore iteration to item {}. Happened while trying to set detail panel to " +
							"item {}", current, inputItem);
				}
			}
		} finally {
			itemIterator.setUpdateSelection(true);
			if(found) {
				itemIterator.selectItem(inputItem);
			}
		}
		return found;
	}

	@Override
	public boolean isBusy() {
		return itemIterator.hasPrevious2();
	}

	@Override
	public void reload() {
		if(itemIterator.hasPrevious2()) {
			setCurrentItem(itemIterator.previousItem());
		}
	}

	@Override
	public void clearSelection() {
		itemIterator.reset();

		if(currentPanel != null) {
			currentPanel.setVisible(false);
			currentPanel.dispose();
		}
	}

	@Override
	public void dispose() {
		logger.debug("Refreshing detail panel {}", this);
		itemIterator.reset();
		if(itemIterator.isExhausted()) {
			setCurrentItem(null);
		}
		refresh();
	}

	@Override
	public void setSortOrder(ItemChangeListener3 listener) {
		itemChangeListeners.add(listener);
	}

	@Override
	public PlayerController getSource() {
		if(!(currentPanel instanceof AVMetaDataPanel)) {
			return null;
		}
		return ((AVMetaDataPanel) currentPanel).getPlayerController();
	}

	final void notifyItemChanged() {
		// Calls listeners in the order they were added; adding a listener during the loop would
		// throw ConcurrentModificationException.
		for(ItemChangeListener3 l : itemChangeListeners) {
			l.itemChanged();
		}
	}

	private void showNoItems() {
		/* the label is shown later by the delay listener */
		noItemsLabel.setVisible(false);
		// Relayouts for the hidden label before the card is shown.
		noItemsPanel.revalidate();
		cardLayout.show(this, NO_ITEMS_CARD);
	}

	final void showContent() {
		cardLayout.show(this, CONTENT_CARD);
	}

	private void showProgress() {
		cardLayout.show(this, PROGRESS_CARD);
	}
}
