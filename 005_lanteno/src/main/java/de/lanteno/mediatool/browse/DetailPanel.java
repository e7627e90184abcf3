/*
 * Hosts the detail view of one browse item in a card layout with three cards: a loading message, a
 * no-items message and contentPanel, which holds the current MetaDataPanel view. showItem is
 * reached through setSelectedItem on the EDT. It either clears the view and falls back to the
 * no-items card, or checks the item's file and content type, records focus, shows the loading card
 * and hands the item to a DetailWorker through pendingItem. While no view exists, tab index and
 * focus requests are stored in fields instead of being applied. rememberViewState and
 * rememberPlaybackState capture the outgoing view's tab, divider, filter, playback-rate, container
 * and audio state.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.event.EventBus;
import de.lanteno.base.ComponentDisposer;
import de.lanteno.base.StackTraces;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.format.AVContainer;
import de.lanteno.media.av.format.AudioParams;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.detail.DetailContext;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.model.MediaFactory;
import de.lanteno.media.player.AudioFilter;
import de.lanteno.media.player.PlayerControls;
import de.lanteno.media.player.VideoFilter;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.PlayerDialogLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.playback.TimelinePlayer;
import de.lanteno.mediatool.progress.ProgressModel;
import de.lanteno.mediatool.services.ActionFactory;
import de.lanteno.mediatool.services.BrowseService;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.model.ClientContext;
import de.lanteno.model.Digest;
import de.lanteno.content.RegularFile;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.support.event.EventPublisher;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.QuickAssert;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing.scaling.UiScale;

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
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the item details in the currently selected item pane.
 *
 */
@SuppressWarnings("synthetic-access")
public class DetailPanel extends JPanel implements ItemBrowserView
{
    // Identifiers for the card layout panes
    private static final String CONTENT_CARD = "contentPane";
    private static final String PROGRESS_CARD = "progressPane";
    private static final String NO_ITEMS_CARD = "noItemsPane";

    /**
     * The detail component held in contentPanel; it is null until one is set and again after
     * showItem(null), and most methods below check for that before touching it.
     */
    MetaDataPanel<?>         view;
    BrowseItem        currentItem;
    
    // The position of the selected tab last time
    int               savedPosition;
    
    /**
     * Divider location and preferred tab index of the last remembered view; both stay -1 until
     * rememberViewState has run once.
     */
    int    savedRow = -1;
    int    savedColumn = -1;

    
    /**
     * Classes of the filters that were enabled on the last open player, as built by
     * collectFilterClasses; null until an open player has been remembered.
     */
    Class<?>[] filterOptions;
    
    /**
     * Playback state copied from the outgoing player by rememberPlaybackState; each field keeps
     * its older value when the player is not open or has no audio.
     */
    AVContainer lastContainer;
    String                  lastPlaybackRateLabel;
    float                   lastPlaybackRate;
    AudioParams       lastAudioStream;
    int                     lastAudioChannelIndex;
    
    final Logger                              logger   = LoggerFactory.getLogger(ItemBrowserView.class);
    final Application                         errorReporter;
    final PlaybackChecker                         services;
    final AppContext               bus;
    final ProviderRegistry                supportedTypes;
    final Scheduler               scheduler;
    final EventBus               taskRunner;
    final MetadataCache                  viewFactory;
    final MediaItemService                  itemFactory;
    final PlayerDialogLauncher                      settings;
    final MediaFactory                      viewStateStore;
    final ApplicationContext                 thumbnailLoader;
    final DetailContext          detailContext;
    final ProgressModel         progressModel;
    final ActionFactory                 metadataService;
    final EventPublisher                   messageService;
    final BrowseService browseService;
    final MenuContext        itemUiFactory;
    final PathBuilder                      playbackService;
    /**
     * Item handed to the DetailWorker; it is set just before the worker starts and cleared when
     * showItem receives null.
     */
    final AtomicReference<BrowseItem>      pendingItem = new AtomicReference<>();
    
    final JPanel                        contentPanel;

    private final CardLayout            cardLayout;

    /**
     * Not private because LabelRevealListener, a separate class, reads it to reveal the label.
     */
    final JLabel                     noItemsLabel;
    private final JPanel                noItemsPanel;

    /**
     * Section to focus once a view exists; applyFocus sets it when there is no view, and
     * saveFocusState sets it before each new load.
     */
    ItemSection pendingFocus;
    /** Optional name of the component to focus within {@link #pendingFocus} */
    String pendingFocusDetail;

    @Inject
    public DetailPanel(Application reporter, PlaybackChecker services, AppContext bus, ProviderRegistry supportedTypes, Scheduler scheduler, EventBus taskRunner,
            MetadataCache factory, MediaItemService itemFactory,
            PlayerDialogLauncher settings, MediaFactory mediaFactory, ApplicationContext thumbnailLoader, DetailContext detailContext,
            ProgressModel progressModel,
            ActionFactory metadataService, EventPublisher manager,
            BrowseService browseService,
            BrowsePanel browsePanel,
            MenuContext menuContext,
            PathBuilder pathBuilder)
    {
        this.messageService = manager;
        this.itemUiFactory = menuContext;
        this.playbackService = pathBuilder;
        // Fails with a NullPointerException before the debug line below dereferences browsePanel.
        Preconditions.checkNotNull(browsePanel, "null browse panel");
        logger.debug("Creating detail panel for {}", browsePanel.getBrowseContainer().getDisplayName());
        this.errorReporter = reporter;
        this.services = services;
        this.bus = bus;
        this.supportedTypes = supportedTypes;
        this.scheduler = scheduler;
        this.taskRunner = taskRunner;
        this.viewFactory = factory;
        this.itemFactory = itemFactory;
        this.settings = settings;
        this.viewStateStore = mediaFactory;
        this.thumbnailLoader = thumbnailLoader;
        this.detailContext = detailContext;
        this.progressModel = progressModel;
        this.metadataService = metadataService;
        this.browseService = browseService;
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        setFocusable(false);
        contentPanel = new JPanel(new MigLayout("insets 0, fill"));
        setBorder(BorderFactory.createEmptyBorder());

        addComponentListener(new DetailVisibilityListener(this));

        // Temporary component to show while item is loading
        JPanel progressPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
        JLabel loadingLabel = new JLabel(Resources.getText("Browser.Detail.Labels.Loading"));
        // Both message labels get font size 36 passed through UiScale.scaleFont and the
        // look-and-feel's inactive text colour.
        ComponentUtils.setFontSizeIfDifferent(loadingLabel, UiScale.scaleFont(36.0F));
        final Color inactiveTextColor = UIManager.getColor("textInactiveText");
        loadingLabel.setForeground(inactiveTextColor);
        loadingLabel.setEnabled(false);
        
        progressPanel.add(loadingLabel, "center");
        
        noItemsPanel = new JPanel(new MigLayout("insets 0, fill", "grow", "grow"));
        noItemsLabel = new JLabel("<" + Resources.getText("Browser.Detail.Labels.NoItemAvailable") + ">");
        ComponentUtils.setFontSizeIfDifferent(noItemsLabel, UiScale.scaleFont(36.0F));
        
        // Greyed out like the loading label
        noItemsLabel.setForeground(inactiveTextColor);
        noItemsLabel.setEnabled(false);
        
        noItemsPanel.add(noItemsLabel , "center");
        // Starts hidden; showNoItemsPane hides it again on each switch, and the timer started by
        // DelayedLabelListener makes it visible 500 ms after the pane is shown, so an empty
        // selection first shows a blank pane.
        noItemsLabel.setVisible(false);
        noItemsPanel.addComponentListener(new DelayedLabelListener(this));
        
        
        // CardLayout initially shows the first card added, so the panel starts on the loading
        // card.
        add(progressPanel, PROGRESS_CARD);
        add(noItemsPanel, NO_ITEMS_CARD);
        add(contentPanel, CONTENT_CARD);
    }
    
    /* (non-Javadoc)
     * @see de.lanteno.mediatool.browse.ItemBrowserView#getSelectedItem()
     */
    @Override
    public BrowseItem getSelectedItem()
    {
        return currentItem;
    }

    /* (non-Javadoc)
     * @see de.lanteno.mediatool.browse.ItemBrowserView#getSelectionCount()
     */
    @Override
    public int getSelectionCount()
    {
        // Gives -1 when there is no view, otherwise the view's selected tab index.
        return view == null ? -1 : view.getSelectedTab();
    }

    /* (non-Javadoc)
     * @see de.lanteno.mediatool.browse.ItemBrowserView#setSelectedIndex(int)
     */
    @Override
    public void setSelectedIndex(int index)
    {
        // Without a view the index goes into savedPosition, the same field rememberViewState fills
        // from an outgoing view.
        if (view != null)
        {
            view.setSelectedTab(index);
        }
        else
        {
            savedPosition = index;
        }
    }

    /**
     * Should always be called in EDT.
     * 
     * @param item
     */
    @Override 
    public void setSelectedItem(final BrowseItem item)
    {
        // Delegates to showItem, which checks the EDT rule before touching any Swing state.
        DetailPanel.this.showItem(item);
    }
    
    /* (non-Javadoc)
     * @see de.lanteno.mediatool.browse.ItemBrowserView#reload()
     */
    @Override
    public void reload()
    {
        // Only hides and disposes the view; the view field and the visible card are left as they
        // are.
        if (view != null)
        {
            view.setVisible(false);
            view.dispose();
        }
    }

    /**
     * @return the player of the current media view, or null
     */
    @Override
    public TimelinePlayer getView()
    {
        return view instanceof MediaPanel ? ((MediaPanel) view).getPlayer() : null;
    }
    
    /**
     * Releases the current media view, if any.
     */
    @Override
    public void dispose()
    {
        // Only a MediaPanel view has a player to release; other views are not touched.
        if (view instanceof MediaPanel)
        {
            MediaPanel panel = (MediaPanel) view;
            panel.release();
        }
    }

    /**
     * Call on EDT.
     */
    @Override
    public void setSection(ItemSection section)
    {
        applyFocus(section, null);
    }

    /**
     * Internal focus switching of an item with optional focused name and section
     * 
     * @param section
     *              Required, the target itemSection which will be focused
     * @param focusName
     *              Optional, the target component name to focus within the section.
     */
    final void applyFocus(ItemSection section, String focusName) 
    {
        if(view != null)
        {
            // Switches on the section's declaration order: ordinal 0 focuses the whole view, 1
            // restores a named component or the selected tab, 2 prefers a MediaPanel's metadata
            // tab, and any other ordinal does nothing.
            switch (section.ordinal())
            {
                case 0 :
                    view.requestFocusInWindow();
                    break;
                    
                case 1 :
                    // A given name is handed to the view as its last focused component instead of
                    // focusing the selected tab.
                    if (focusName != null) 
                    {   // Last focused component
                        view.setLastFocusedName(focusName);
                    }
                    else
                    {   // Focus the selected tab
                        view.focusSelectedTab();
                    }
                    break;
                    
                case 2 :
                    if (view instanceof MediaPanel) 
                    {
                        ((MediaPanel) view).focusMetadataTab();
                    }
                    else
                    {
                        view.focusSelectedTab();
                    }
                    break;

                default :
                    break;
            }
        }
        else
        {
            // With no view yet, the request is stored, including a null name, and replaces any
            // earlier pending focus.
            pendingFocus = section;
            pendingFocusDetail = focusName;
        }
    }

    /**
     * Computes and returns the at the moment focused section based on the {@link #view}.
     * 
     * @return ItemSection, the at the moment focused "section" or null if none. 
     */
    ItemSection computeFocusTarget() 
    {
        ItemSection section = null;
        
        // The descriptive tab is checked first, so when it holds focus the result is
        // DESCRIPTIVE_METADATA even if the view also reports focus; no view, or a view without
        // focus, gives null.
        if (view == null) {
            // Loading or none
        }
        else if (view.isDescriptiveTabFocused())
        {
            section = ItemSection.DESCRIPTIVE_METADATA;
        }
        else if (view.isFocusOwner())
        {
            section = ItemSection.PLAYER;
        }
        
        return section;
    }
    
    /**
     * Computes and returns the at the moment focused component name based on the {@link #view}.
     * 
     * @return String, the name of the target component. null if item is loading or none component could be found.
     */
    String getFocusDetail() 
    {
        return view == null ? null : view.getFocusedComponentName();
    }
    
    /**
     * Switches the card layout to the show "no items" card reveal the empty panel.
     */
    private void showNoItemsPane()
    {
        // The label is hidden on each switch, so it reappears only through the
        // DelayedLabelListener timer that starts when the pane is shown; revalidate lays the panel
        // out again after the visibility change.
        noItemsLabel.setVisible(false);
        noItemsPanel.revalidate();
        cardLayout.show(this, NO_ITEMS_CARD);
    }

    final void showContentPane()
    {
        // Reveals contentPanel, the card that holds the view.
        cardLayout.show(this, CONTENT_CARD);
    }

    /**
     * Switches the card layout to the progress card to reveal media item loading.
     */
    private void showProgressPane()
    {
        cardLayout.show(this, PROGRESS_CARD);
    }
    
    /**
     * Called on the EDT. If a new item should be displayed a worker is launched to load it.
     * 
     * @param item
     */
    private void showItem(BrowseItem item)
    {
        // Checks the EDT requirement from the Javadoc before any card switch or view disposal
        // below.
        QuickAssert.assertEdt();
    	
        logger.debug("Setting current item to {}", item);
        if (logger.isTraceEnabled()) {
            logger.trace("Called from {}", StackTraces.describeCallers(2, 10));
        }
        
        // Timings logged below are measured from this stopwatch, which is also passed on to the
        // DetailWorker.
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (item == null)
        {
            // Clearing pendingItem first means it no longer holds the previous request while the
            // panel falls back to the no-items card.
            pendingItem.set(null);
            currentItem = null;
            logger.debug("Built no item UI after {}", stopwatch);
            showNoItemsPane();
            logger.debug("Item changed published after {}", stopwatch);

            // View state is remembered before the view is removed and disposed, because
            // rememberViewState reads tabs, divider and player from it.
            if (view != null) 
            {   // Save view state before detaching the view
                rememberViewState();
                contentPanel.removeAll();
                ComponentDisposer.dispose(view);
            }
            view = null;
            
            return;
        }

        // An item with no media file, or whose file no longer exists, is ignored with a log entry,
        // and the current card and view stay as they are.
        RegularFile mediaItem = item.getMediaItem();
        if (mediaItem == null) 
        {
            logger.warn("Ignoring set current item request with viewItem that has a null item {}", item);
            return;
        }
        else
        {   // Ignore request. View item's item doesn't exist any longer
            if (!mediaItem.exists()) 
            {
                logger.debug("Ignoring set current item request with viewItem that has a non-existent item {}", item);
                return;
            }
        }
        
        // Save state and start next item load
        saveFocusState();
        showProgressPane();
        logger.debug("Switched to progress pane after {}", stopwatch);
        
        Container container = getFocusCycleRootAncestor();
        if (container != null) // Move focus to the focus cycle root
        {
            container.requestFocusInWindow();
        }
        

        // Opens a dialog if no item type could be determined and logs when an unsupported type category should be loaded.
        Window window = SwingUtilities.getWindowAncestor(this);
        // Each rejection path below shows a message or logs and then recurses with null, which
        // clears the view and shows the no-items card.
        try
        {
            Digest contentType = mediaItem.getContentType();
            logger.debug("parsed content type {} for {}", contentType, mediaItem);
            if (contentType == null) 
            {
                final String errorMessage = Resources.getText("DialogServices.Messages.ContentTypeCouldNotBeDeterminedFor") + mediaItem.getDisplayName();
                final String errorTitle = Resources.getText("DialogServices.Messages.UnknownContentTye");
                OptionDialog.showMessage(window, errorMessage, errorTitle, 2);
        
                showItem(null);
                return;
            }
            else
            {   ClientContext category = contentType.getCategory();
            	// Only categories listed by the provider registry may be loaded; any other
            	// category is logged and handled like an empty selection.
            	if (!supportedTypes.getSupportedCategories().contains(category)) 
            	{
            		logger.error("Item of unsupported type category set to currentItem: {}", contentType);
            		showItem(null);
            		return;
            	}
            }
        }
        catch(HeadlessException e)
        {
            // A headless environment is rethrown wrapped in IllegalStateException instead of being
            // turned into an empty selection like an I/O failure.
            throw new IllegalStateException(e);
        } 
        catch (IOException e) 
        {
        	// An I/O failure while reading the content type is reported through errorReporter and
        	// then clears the panel.
        	ErrorDialogs.showError(errorReporter, window, e);
        	showItem(null);
        	return;
		}

        logger.debug("Setting next item to {} after {}", item, stopwatch);
        // The item is published to pendingItem before the worker is started.
        pendingItem.set(item);
        new DetailWorker(this, stopwatch).execute();
        
        logger.debug("setting item to {} took {}", item, stopwatch);
    }
    
    /**
     * Stores the focus state of the current view component.
     */
    private void saveFocusState()
    {
        // Store focus information on where to navigate to after loading the next item.
        if (view == null) 
        {   // No view component.. 
            // Without a view, earlier pendingFocus values, for example from applyFocus, are kept.
            return;
        }

        pendingFocus = computeFocusTarget();
        pendingFocusDetail = getFocusDetail();
    }

    /**
     * Saves the view state of the current view and the playback state of its player.
     */
    final void rememberViewState()
    {
        if (view == null) 
        {
            return;
        }
        
        // Tab index, divider location and preferred tab index are copied from the outgoing view;
        // only a MediaPanel also adds player state.
        savedPosition = view.getSelectedTab();
        savedRow = view.getDividerLocation();
        savedColumn = view.getPreferredTabIndex();
        
        if (view instanceof MediaPanel) 
        {
        	rememberPlaybackState(((MediaPanel) view).getPlayer());	
		}        
    }
    
    private void rememberPlaybackState(TimelinePlayer player) 
    {
    	// A MediaPanel without a player leaves all stored playback fields unchanged.
    	if (player == null) 
    	{
    		return;
    	}
    	
    	// Save settings from the player
        if (player.isOpen()) 
        {
            // Save enable disable state of player filter options
            filterOptions = collectFilterClasses(player);
            // Filters, playback rate and container are read only from an open player.
            if (logger.isDebugEnabled()) 
            {
                logger.debug("storing filter option {}", Arrays.toString(filterOptions));
            }

            lastPlaybackRate = player.getPlaybackRate();
            lastPlaybackRateLabel = player.getPlaybackRateLabel();
            if (logger.isDebugEnabled()) 
            {
                logger.debug("storing last playback rate {} (float value: {})", lastPlaybackRateLabel, lastPlaybackRate);
            }
            
            lastContainer = player.getContainer();
            if (logger.isDebugEnabled()) 
            {
                logger.debug("storing last AVContainer {}", lastContainer);
            }
        }
        
        // Audio state is stored whether or not the player is open, and only the first selected
        // audio stream is kept.
        if (player.hasAudio()) 
        {
            lastAudioStream = player.getSelectedAudioStreams().getFirst();
            
            if (logger.isDebugEnabled()) 
            {
                logger.debug("storing last selected audio stream {}", lastAudioStream);
            }
            
            // Only store channel index if the selected stream is discrete..
            if (ChannelLayout.DISCRETE.equals(player.getSelectedAudioStreams().getFirst().getChannelInfo().getLayouts().getFirst())) 
            {
                lastAudioChannelIndex = player.getAudioOutput().getChannelIndex();                
            }
            else
            {   // Otherwise reset to the first channel..
                lastAudioChannelIndex = 0;
            }
            
            if (logger.isDebugEnabled()) 
            {
                logger.debug("storing last selected audio channel index {}", lastAudioChannelIndex);
            }
        }
	}

    protected Class<?>[] collectFilterClasses(TimelinePlayer player)
    {
        // Returns the enabled filters as classes in a fixed order, VideoFilter before AudioFilter.
        // For example, with only the audio filter enabled the result is {AudioFilter.class}, and
        // with neither it is an empty array. A filter the controls do not provide counts as
        // disabled.
        ArrayList<Class<?>> filterClasses = new ArrayList<Class<?>>();
        PlayerControls ctrl = player.getControls();
        
        VideoFilter dvc = ctrl.get(VideoFilter.class);
        if (dvc != null && dvc.isEnabled()) 
        {
            filterClasses.add(VideoFilter.class);
        }
        
        AudioFilter ace = ctrl.get(AudioFilter.class); 
        if (ace != null && ace.isEnabled()) 
        {
            filterClasses.add(AudioFilter.class);
        }
        
        return filterClasses.toArray(new Class[0]);
    }

    @Override
    public Component getComponent()
    {
        // ItemBrowserView callers get this panel itself as the Swing component to embed.
        return this;
    }
}
