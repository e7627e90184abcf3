/*
 * Builds the browser's right-click popup by appending groups of actions to one JPopupMenu that the
 * caller passes in. Each public add method appends its own separator and entries, so the caller
 * decides which groups appear, and in what order, by the order of its calls. Most actions come
 * from the SwingApplication factory and are bound to either the MediaFile data source or the
 * ViewItem data source. A few local actions (copy, clear metadata, refresh) receive this object
 * and read its package-visible fields. A SelectionState created from the item selection decides
 * which media-specific groups are offered.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.app.dev.DevelopmentCheck;
import de.lanteno.app.features.FeatureChecker;
import de.lanteno.app.ui.ActionDataSource;
import de.lanteno.app.ui.ActionGroup;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.ui.ListDataSource;
import de.lanteno.app.ui.MediaSelection;
import de.lanteno.media.components.ClipConverter;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.delivery.DeliveryFeature;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.project.ImportService;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionState;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.ClearCacheAction;
import de.lanteno.mediatool.actions.DeleteAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.batch.ImageCreationAction;
import de.lanteno.mediatool.delete.PlatformDeleteAction;
import de.lanteno.mediatool.stills.ExportMarkersAsStills;
import de.lanteno.mediatool.browser.actions.CacheDirAction;
import de.lanteno.mediatool.filter.actions.DebugFileAction;
import de.lanteno.mediatool.filter.actions.DebugFileCheckAction;
import de.lanteno.mediatool.item.actions.DescriptiveMetadataAction;
import de.lanteno.mediatool.filter.actions.MetadataMultiEditAction;
import de.lanteno.mediatool.filter.actions.MetadataTagsAction;
import de.lanteno.mediatool.browser.actions.LutAction;
import de.lanteno.mediatool.browser.actions.ShowDebugInfoAction;
import de.lanteno.mediatool.filter.actions.TranscodeMode;
import de.lanteno.mediatool.filter.ingest.IngestService;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.importmetadata.ImportMetadataSupport;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.PreanalyzeAction;
import de.lanteno.mediatool.sampledb.SampleDbCompareAction;
import de.lanteno.mediatool.sampledb.SampleDbStoreAction;
import de.lanteno.mediatool.services.ServiceLocator;
import de.lanteno.mediatool.transcoding.TranscodeActions;
import de.lanteno.process.Platform;
import de.lanteno.storage.MediaFile;
import de.lanteno.storage.MediaKind;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.SwingResources;

import java.awt.Window;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrowserContextMenu {
	
	/**
	 * Shared logger; ClearMetadataWorker and RefreshAction also write to it.
	 */
	final static Logger log = LoggerFactory.getLogger(BrowserContextMenu.class);
	
	/**
	 * Package-visible fields like this one are read directly by the action and worker classes of
	 * this package, while the private fields are used only while building menus.
	 */
	final DescriptiveMetadataStore metadataSource;

	private final FeatureChecker settings;
	
	private final IngestService pasteHandler;

	private final JPopupMenu menu;
	private final LutMenuFactory lutMenuFactory;
	private final SelectionState selectionState;
	final MetaDataCache cache;

	private final ServiceLocator services;
	
	/**
	 * The full item selection, read by CopyAction's enablement, the combine check and the LUT
	 * actions; most factory actions get selectedItems or selection instead.
	 */
	final MediaSelection<ViewItem> items;
	private final ActionDataSource<MediaFile> selection;
	final ActionDataSource<ViewItem> selectedItems;

	final SwingApplication actionFactory;
	private final ImportService projectContext;

	final IndexControl metadataService;
	final Window owner;
	
	public BrowserContextMenu(
			SwingApplication actionFactory,
			FeatureChecker contextStore,
			IngestService pasteHandler,
			IndexControl metadataService,
			LutMenuFactory lutMenuFactory,
			MetaDataCache cache,
			ServiceLocator services,
			DescriptiveMetadataStore metadataSource,
			ImportService projectContext,
			JPopupMenu menu,
			Window owner,
			ActionDataSource<MediaFile> selection,
			MediaSelection<ViewItem> items,
			ActionDataSource<ViewItem> selectedItems) {
		
		this.metadataSource = metadataSource;
		this.settings = contextStore;
		this.pasteHandler = pasteHandler;
		this.menu = menu;
		this.lutMenuFactory = lutMenuFactory;
		this.cache = cache;
		this.services = services;
		this.items = items;
		this.selection = selection;
		this.selectedItems = selectedItems;
		this.actionFactory = actionFactory;
		this.projectContext = projectContext;
		this.metadataService = metadataService;
		this.owner = owner;
		
		// Derived from items once, at construction; the add methods query it to decide which
		// media-specific entries to show.
		this.selectionState = new SelectionState(this.items);

	}
	
	/**
	 * Adds delete, rename and copy, and a refresh entry only when showRefresh is true.
	 * selectedItem supplies the object that CopyAction makes the event source of the Swing copy
	 * action; a null result makes copy do nothing.
	 */
	public void addEditActions(boolean showRefresh, Supplier<Object> selectedItem) {
		menu.addSeparator();
		// Uses the platform's own delete where available; otherwise it falls back to
		// DeleteAction. Both appear under "Delete".
		if (Platform.hasPlatformDelete()) {
			menu.add(new ActionMenuItem("Delete", actionFactory.getActionInstance(PlatformDeleteAction.class, selectedItems)));
		} else {
			menu.add(new ActionMenuItem("Delete", actionFactory.getActionInstance(DeleteAction.class, selectedItems)));
		}
		menu.addSeparator();
		menu.add(new ActionMenuItem("ItemRename", actionFactory.getActionInstance(RenameAction.class, selectedItems)));
		// copy goes through the basic TransferHandler copy action
		menu.add(new ActionMenuItem("Copy", new CopyAction(this, SwingResources.getString("Actions.Copy.Mnemonic"), selectedItem)));

		// The refresh entry is a ClearCacheAction built directly from this menu, not an instance
		// from the factory.
		if ( showRefresh ) menu.add(new ActionMenuItem("Refresh", new ClearCacheAction(this, Resources.getString("Browser.Actions.Refresh"))));
	}

	/**
	 * Adds a "send to" submenu, and a "deliver to" submenu only when at least one delivery feature
	 * is enabled.
	 */
	public void addSendToActions() {
		
		ActionGroup actionMapSendTo = ActionMenus.buildSendToMenu(services, settings, actionFactory, selectedItems);
		// A null group marks "deliver to" as unavailable, and the checks below treat it like an
		// empty group.
		ActionGroup actionMapDeliverTo = settings.hasAny(DeliveryFeature.values()) ? 
				ActionMenus.buildDeliverToMenu(actionFactory, selectedItems) : null;

		// A single separator is added only if at least one of the two submenus will actually be
		// shown, so two empty groups leave no stray divider.
		if ( (actionMapSendTo.size() > 0) || (actionMapDeliverTo != null && actionMapDeliverTo.size() > 0) ) {
			menu.addSeparator();
		}

		if ( actionMapSendTo.size() > 0 ) {
			menu.add(ActionMenus.createMenuFromMap(actionMapSendTo));
		}
		if ( actionMapDeliverTo != null && actionMapDeliverTo.size() > 0 ) {
			menu.add(ActionMenus.createMenuFromMap(actionMapDeliverTo));
		}
	}
	
	/**
	 * Adds conversion entries according to the selection's media. Convert and combine submenus
	 * appear for audio-video media when the development columns are selected. The other entries
	 * are batch image transform for images, subclip export for audio-video media, and marker
	 * export when markers exist.
	 */
	public void addConversionActions(boolean developmentColumnsSelected) {

		// Records whether this group's separator is already in place. However many of the blocks
		// below fire, exactly one separator comes before them, and none is added when all of them
		// are skipped.
		boolean firstToggle = false;

		// The data source maps the current MediaFile selection to clips each time it is asked. The
		// candidate filter accepts a target only if it carries video when the selection has video,
		// and audio when the selection has audio. For example, a video+audio selection rejects an
		// audio-only target, while an audio-only selection accepts any target that offers audio.
		if ( developmentColumnsSelected && selectionState.hasAvMedia() ) {
			
			menu.addSeparator();
			firstToggle = true;
			// convert
			ActionGroup actionMapForConvertItem = TranscodeActions.create(actionFactory, projectContext, owner, () ->
				new ListDataSource<>(StreamSupport.stream(selection.selection().spliterator(), false).map(ClipConverter::toClip).collect(Collectors.toList())),
					candidate -> (!selectionState.hasVideo() || candidate.getMediaKinds().contains(MediaKind.VIDEO)) && (!selectionState.hasAudio() || candidate.getMediaKinds().contains(MediaKind.AUDIO)),
					null, "ConvertItem", null, TranscodeMode.CONVERT);
			// Gives the group its display name from resources before the submenu is built from it.
			actionMapForConvertItem.putValue("Name", Resources.getString("Browser.Actions.Convert"));
			menu.add(ActionMenus.createMenuFromMap(actionMapForConvertItem));

			// concat
			if (items.size() > 1) {
				// Combining needs at least two items, so this submenu appears only then. It uses
				// the same data source and filter as convert, in CONCAT mode.
				ActionGroup actionMapForConcatItems = TranscodeActions.create(actionFactory, projectContext, owner, () ->
					new ListDataSource<>(StreamSupport.stream(selection.selection().spliterator(), false).map(ClipConverter::toClip).collect(Collectors.toList())),
						candidate -> (!selectionState.hasVideo() || candidate.getMediaKinds().contains(MediaKind.VIDEO)) && (!selectionState.hasAudio() || candidate.getMediaKinds().contains(MediaKind.AUDIO)),
						null, "ConcatItems", null, TranscodeMode.CONCAT);
				actionMapForConcatItems.putValue("Name", Resources.getString("Browser.Actions.Combine"));
				menu.add(ActionMenus.createMenuFromMap(actionMapForConcatItems));
			}

		}
		
		if ( selectionState.hasImages() ) {
			if ( !firstToggle ) { menu.addSeparator(); firstToggle = true; }
			menu.add(new ActionMenuItem("BatchImageTransform", actionFactory.getActionInstance(ImageCreationAction.class, selection)));
		}

		if ( selectionState.hasAvMedia() ) {
			
			// The subclip export submenu is added only if the builder produced at least one entry.
			ActionGroup actionMapExport = ActionMenus.buildExportSubclipsMenu(projectContext, actionFactory, selectedItems);
			if ( actionMapExport.size() > 0 ) {
				if ( !firstToggle ) { menu.addSeparator(); firstToggle = true; }
				menu.add(ActionMenus.createMenuFromMap(actionMapExport));
			}

		}
		
		if ( selectionState.hasMarkers() ) {
			if ( !firstToggle ) { menu.addSeparator(); firstToggle = true; }
			menu.add(new ActionMenuItem("ExportMarkersAsStills", actionFactory.getActionInstance(ExportMarkersAsStills.class, selection, Resources.getString("Browser.Actions.ExportMarkersAsStills"))));
		}

	}
	
	/**
	 * Always starts with a separator. The export submenu appears only when it is non-empty, and
	 * import metadata only when the settings report support for it. Paste metadata is always
	 * added, with the ingest service as its handler.
	 */
	public void addExportActions() {
		menu.addSeparator();
		// export multiple clips to a directory
		ActionGroup actionMapExportFilesTo = ActionMenus.buildExportMenu(services, actionFactory, settings, selectedItems);
		if ( actionMapExportFilesTo.size() > 0 ) {
			menu.add(ActionMenus.createMenuFromMap(actionMapExportFilesTo));
		}
		if ( ImportMetadataSupport.isAvailable(settings) ) {
			menu.add(new ActionMenuItem("ImportMetadata", actionFactory.getActionInstance(
					ImportMetadataAction.class,
					Resources.formatText("Actions.Ellipsify", Resources.formatText("Actions.Import.Metadata")),
					metadataService, selection)));
		}
		menu.add(new ActionMenuItem("PasteMetadata", actionFactory.getActionInstance(PasteMetadataAction.class, selectedItems,
				Resources.formatText("Actions.Ellipsify", Resources.getString("Actions.PasteMetadata")), pasteHandler)));
	}

	/**
	 * Adds the rating submenu, the tag and multi-edit entries, and then the camera and creative
	 * LUT submenus, each resolved through resolver.
	 */
	public void addMetadataActions(BiFunction<LutCategory, LutOption, Optional<Lut>> resolver) {
		menu.addSeparator();
		menu.add(ActionMenus.createMenuFromMap(ActionMenus.buildRatingMenu(selectedItems, actionFactory)));
		menu.add(new ActionMenuItem("MetadataTags", actionFactory.getActionInstance(MetadataTagsAction.class, selectedItems)));
		menu.add(new ActionMenuItem("MetadataMultiEdit", actionFactory.getActionInstance(MetadataMultiEditAction.class, selectedItems)));
		// Each LUT option creates a LutAction for all items. If the resolver finds no LUT, the
		// action gets null. Camera and creative LUT menus are built the same way.
		menu.add(lutMenuFactory.createMenu(LutCategory.CAMERA_LUTS, resolver, (cat, option) -> new LutAction(() -> items, actionFactory, metadataService, metadataSource, cat, option, resolver.apply(cat, option).orElse(null))).menu);
		menu.add(lutMenuFactory.createMenu(LutCategory.CREATIVE_LUTS, resolver, (cat, option) -> new LutAction(() -> items, actionFactory, metadataService, metadataSource, cat, option, resolver.apply(cat, option).orElse(null))).menu);
	}

	public void addAnalysisActions() {
		menu.addSeparator();
		menu.add(new ActionMenuItem("CreateReport", actionFactory.getActionInstance(CreateReportAction.class, selectedItems)));
		menu.add(new ActionMenuItem("PreAnalyzeAction", actionFactory.getActionInstance(PreanalyzeAction.class, selectedItems)));		
	}

	// development and testing commands
	public void addDevelopmentActions() {
		
		// The sample database store/compare submenu exists only in dev mode and is bound to the
		// file selection and the owner window.
		if ( MediaTool.isDevMode() ) {
			menu.addSeparator();
			JMenu submenu = new JMenu(Resources.getString("Browser.Actions.SampleDbContextMenu"));
			submenu.add(actionFactory.getActionInstance(SampleDbStoreAction.class, selection, owner));
			submenu.add(actionFactory.getActionInstance(SampleDbCompareAction.class, selection, owner));
			menu.add(submenu);
		}
		
		// Debug entries appear in dev mode or when DevelopmentCheck is enabled. The per-item
		// inspectors need a non-empty selection, while cache clearing is always added in this
		// branch.
		if ( MediaTool.isDevMode() || DevelopmentCheck.isEnabled() ) {
			
			boolean useSeparator = false;
			
			if (selectionState.hasItems()) {
				menu.addSeparator();
				useSeparator = true;
				menu.add(actionFactory.getActionInstance(CacheDirAction.class, selection));
				menu.add(actionFactory.getActionInstance(DescriptiveMetadataAction.class, selection));
				menu.add(actionFactory.getActionInstance(ShowDebugInfoAction.class, selectedItems));
			}

			// Adds the separator only when the item block above did not, so this group gets
			// exactly one.
			if ( !useSeparator ) { menu.addSeparator(); useSeparator = true; }
			menu.add(actionFactory.getActionInstance(ClearCacheAction.class, selectedItems));

			// Clearing descriptive metadata and the file-debug tools are offered in dev mode only,
			// not merely when DevelopmentCheck is enabled.
			if ( MediaTool.isDevMode() ) {
				if ( !useSeparator ) menu.addSeparator();
				menu.add(new ClearDescriptiveMetaDataAction(this, Resources.getString("Browser.Actions.ClearDescriptiveMetaData")));
				menu.add(actionFactory.getActionInstance(DebugFileAction.class, selection));
				menu.add(actionFactory.getActionInstance(DebugFileCheckAction.class, selection));
			}

		}

	}

}
