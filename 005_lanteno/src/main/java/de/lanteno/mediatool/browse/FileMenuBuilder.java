/*
 * Builds the toolbar buttons and popup menus for a single browsed media item. It offers a
 * show-in-file-manager button, a Convert menu button and a settings menu button. Both menu buttons
 * pass a MenuPopulator that clears the popup and refills it each time it is populated, so the
 * entries always reflect the item and playback state at that moment. The Convert entries come from
 * ConvertActions, restricted by what the playback result says is playable. The settings menu is
 * assembled by an ItemContextMenu from shared application services.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Stopwatch;

import de.lanteno.app.core.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.ItemAction;
import de.lanteno.app.desktop.ItemList;
import de.lanteno.app.desktop.ItemSource;
import de.lanteno.app.desktop.ItemSources;
import de.lanteno.app.desktop.ItemSupplier;
import de.lanteno.media.components.Clip2;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.media.MediaFactory;
import de.lanteno.media.components.media.ProcessingMode;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.browse.actions.ActionCategory;
import de.lanteno.mediatool.browse.menu.MenuContext;
import de.lanteno.mediatool.conversion.ConvertActions;
import de.lanteno.mediatool.services.PathBuilder;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.mediatool.services.ServiceRegistry;
import de.lanteno.model.ClientContext;
import de.lanteno.support.events.EventPublisher;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.MenuPopulator;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class FileMenuBuilder {

	private static final Icon magnifierIcon = SwingResources.getIcon("magnifier-circle-exact",
			IconSize.NATURAL, Theme.SURFACE_COLOR);

	private static final Logger logger = LoggerFactory.getLogger(FileMenuBuilder.class);
	private final BrowseItem context;
	private final PlaybackResult playbackResult;
	private final Window window;
	private final JComponent component;
	private final SwingApplication application;
	private final ProviderRegistry providerRegistry;
	private final MediaFactory mediaFactory;
	private final AppContext appContext;
	private final ServiceRegistry services;
	private final MediaItemService mediaItemService;
	private final MenuContext menuContext;
	private final MetadataCache metadataCache;
	private final de.lanteno.mediatool.context.AppContext mediaToolContext;
	private final PathBuilder pathBuilder;
	private final EventPublisher eventPublisher;

	public FileMenuBuilder(BrowseItem context, PlaybackResult playbackResult,
			MetaDataPanel<?> parentPanel, SwingApplication application,
			ProviderRegistry providerRegistry, MediaFactory mediaFactory, AppContext appContext,
			ServiceRegistry services, MediaItemService mediaItemService, MenuContext menuContext,
			MetadataCache metadataCache, de.lanteno.mediatool.context.AppContext mediaToolContext,
			PathBuilder pathBuilder, EventPublisher eventPublisher) {
		this.context = context;
		this.playbackResult = playbackResult;
		// Resolved once at construction, so the parent panel should already be inside a window.
		// Otherwise window is null for every dialog and action created later.
		window = SwingUtilities.getWindowAncestor(parentPanel);
		this.component = parentPanel;
		this.application = application;
		this.providerRegistry = providerRegistry;
		this.mediaFactory = mediaFactory;
		this.appContext = appContext;
		this.services = services;
		this.mediaItemService = mediaItemService;
		this.menuContext = menuContext;
		this.metadataCache = metadataCache;
		this.mediaToolContext = mediaToolContext;
		this.pathBuilder = pathBuilder;
		this.eventPublisher = eventPublisher;
	}

	public JButton createShowInFinderButton() {
		// The supplier reads context.getItem() on each call, so the action uses whatever item the
		// context holds when it fires.
		ItemSupplier contextSupplier = () -> ItemSources.of(context.getItem());
		JButton button = new JButton(magnifierIcon);
		StyleClassUtils.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		button.setToolTipText(Resources.getText("Actions.Files.ShowInFinder"));
		button.addActionListener(application
				.createAction(de.lanteno.mediatool.browse.actions.ShowInFinderAction.class, contextSupplier));
		return button;
	}

	public AbstractButton createConvertButton(PopupMenuListener plistener) {
		MenuPopulator populator = m -> {
			// A null listener is allowed and simply not registered.
			if (plistener != null) {
				m.addPopupMenuListener(plistener);
			}
			// Clearing first stops entries from a previous population from piling up.
			m.removeAll();
			ActionMenus.populate(createConvertAction(), m);
		};
		return (AbstractButton) new MenuButton(Resources.getText("Player.Actions.Convert"), SwingResources.getIcon(
				"export", IconSize.REGULAR, Theme.SURFACE_COLOR), populator).build();
	}

	/**
	 * Builds the convert actions for the current item. The filter lambda accepts an item only if
	 * it carries video whenever video is playable, and carries audio whenever only audio is
	 * playable.
	 */
	private ItemAction createConvertAction() {
		return ConvertActions.create(
				application,
				mediaFactory,
				window,
				() -> new ItemList(Clip2.of(context.getItem())),
				item -> {
					boolean vp = playbackResult != null && playbackResult.isVideoPlayable();
					boolean ap = playbackResult != null && playbackResult.isAudioPlayable();
					// Trace: video playable, so VIDEO is required and the audio term passes
					// because vp is true. Only audio playable, so AUDIO is required. Neither
					// playable, or playbackResult null, so every item passes.
					return (!vp || item.getMediaTypes().contains(ClientContext.VIDEO))
							&& (!ap || vp || item.getMediaTypes().contains(ClientContext.AUDIO));
				}, item -> item.getProcessing().withMode(ProcessingMode.NONE), "ConvertItem", null,
				ActionCategory.CONVERT);
	}

	public AbstractButton createSettingsButton(PopupMenuListener plistener) {
		MenuPopulator populator = m -> {
			if (plistener != null) {
				m.addPopupMenuListener(plistener);
			}
			m.removeAll();
			populateContextMenu(m);
		};
		return (AbstractButton) new MenuButton(SwingResources.getIcon("cog", IconSize.REGULAR, Theme.SURFACE_COLOR),
				populator).build();
	}

	/**
	 * Fills the settings popup. It adds an extra action only when video is playable, then the
	 * item-menu sections in a fixed order that sets their order in the menu. Any exception is
	 * shown in an error dialog, and the build time is logged at debug level whether or not it
	 * failed.
	 */
	private void populateContextMenu(JPopupMenu menu) {
		Stopwatch stopWatch = Stopwatch.createStarted();
		try {
			// The current source wraps the item alone, while the selected source wraps the whole
			// BrowseItem. Both are built once so every menu action shares the same instances.
			ItemSource currentSource = ItemSources.of(context.getItem());
			ItemSource selectedSource = ItemSources.of(context);
			ItemSupplier currentSupplier = () -> currentSource;
			ItemSupplier selectedSupplier = () -> selectedSource;
			ItemContextMenu contextMenu = new ItemContextMenu(application, appContext, menuContext,
					providerRegistry, mediaToolContext, metadataCache, services, mediaItemService,
					mediaFactory, menu, window, currentSupplier, selectedSource, currentSource,
					selectedSupplier, pathBuilder, eventPublisher);
			if (playbackResult != null && playbackResult.isVideoPlayable()) {
				menu.add(application
						.createAction(de.lanteno.mediatool.actions.ActionKey.class, currentSource.getItems()));
			}
			contextMenu.addNavigationItems();
			contextMenu.addEditItems(false, () -> component);
			contextMenu.addMetadataActions();
			contextMenu.addMediaItems(false);
			contextMenu.addImportItems();
			contextMenu.addDebugItems();
		} catch (Exception e) {
			ErrorDialogs.showError(application, window, e);
		}
		logger.debug(MarkerFactory.getMarker("performance"), "Built context menu in {}",
				stopWatch);
	}

}
