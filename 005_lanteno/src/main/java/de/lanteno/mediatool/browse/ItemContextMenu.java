/*
 * Fills one popup menu with groups of item actions. Callers pick which add methods to run and in
 * what order, since each appends to the end of the shared menu. Most groups start with a
 * separator, and methods with optional groups track whether one was placed, so at most one appears
 * per group. A SelectionAnalysis built over the selection decides which groups apply, and
 * package-visible fields are read by the small actions in this package that take this menu as
 * owner.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.debug.DebugMode;
import de.lanteno.app.desktop.ActionGroup;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.ListSelection;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionProvider;
import de.lanteno.media.components.Clip2;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.factory.MediaFactory;
import de.lanteno.media.components.lut.FrameProcessor;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutSubcategory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.metadata.MetadataFeature;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.SelectionInspectAction;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.browse.actions.ApplyLutAction;
import de.lanteno.mediatool.browse.actions.ConversionKind;
import de.lanteno.mediatool.browse.actions.DevelopmentItemAction;
import de.lanteno.mediatool.browse.actions.DevelopmentItemToolAction;
import de.lanteno.mediatool.browse.actions.ItemDebugAction;
import de.lanteno.mediatool.browse.actions.ItemDetailsDebugAction;
import de.lanteno.mediatool.browse.actions.ItemListDebugAction;
import de.lanteno.mediatool.browse.actions.MetadataMultiEditAction;
import de.lanteno.mediatool.browse.actions.MetadataTagsAction;
import de.lanteno.mediatool.browse.actions.ShowInFileManagerAction;
import de.lanteno.mediatool.browse.clipboard.MenuContext;
import de.lanteno.mediatool.conversion.ConversionActions;
import de.lanteno.mediatool.files.DeleteAction;
import de.lanteno.mediatool.images.BatchImageTransformAction;
import de.lanteno.mediatool.importmetadata.DelegatingMetadataImportAction;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.reports.CreateReportAction;
import de.lanteno.mediatool.reports.analysis.PreAnalyzeAction;
import de.lanteno.mediatool.services.ServiceRegistry;
import de.lanteno.mediatool.stills.ExportMarkersAsStillsAction;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.SwingResources;
import de.lanteno.ui.navigation.EventPublisher;
import de.lanteno.vfs.ClientContext;
import de.lanteno.content.RegularFile;

import java.awt.Window;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local context menu of browsed items.
 */
public final class ItemContextMenu {

	/**
	 * Shared by RefreshAction and ClearMetadataWorker for their own log lines.
	 */
	static final Logger log = LoggerFactory.getLogger(ItemContextMenu.class);
	/**
	 * Read by ClearMetadataWorker to write the cleared metadata, and passed to each
	 * ApplyLutAction.
	 */
	final MediaItemService
	/** Used by delegates... */
	mediaStore;
	private final AppContext actionFactory;
	private final MenuContext metadataClipboard;
	private final JPopupMenu menu;
	private final de.lanteno.mediatool.lut.LutMenuFactory lutMenuFactory;
	private final SelectionAnalysis capabilities;
	/**
	 * Read by RefreshAction to drop cached categories of the selected items.
	 */
	final de.lanteno.media.components.cache.MetadataCache metadataCache;
	private final ServiceRegistry services;
	/** A reference to the selection that currently displayed by owner. */
	final Selection<BrowseItem> selection;
	private final SelectionProvider<RegularFile>
	selectionProvider;
	final Selection<RegularFile> currentItem;
	 /**
	  * Source of the items ClearMetadataAction clears, and handed to most actions that work on
	  * several items.
	  */
	 final SelectionProvider<BrowseItem> multiSelection;

	/**
	 * For local use and object sharing, do not use outside packages directly.
	 */
	final SwingApplication actionBuilder;
	private final MediaFactory menuProvider;
	/**
	 * Notified by ClearMetadataWorker of changed files, and passed to the import and LUT actions.
	 */
	final ProviderRegistry
	mediaProcessor;
	/**
	 * Parent window of the clear-metadata confirmation and of the conversion actions.
	 */
	final Window owner;
	final de.lanteno.mediatool.services.PathBuilder transferService;
	final EventPublisher navigator;
	public ItemContextMenu(
			SwingApplication actionBuilder,
			AppContext actionFactory,
			MenuContext metadataClipboard,
			ProviderRegistry mediaProcessor,
			de.lanteno.mediatool.lut.LutMenuFactory lutMenuFactory,
			de.lanteno.media.components.cache.MetadataCache metadataCache,
			ServiceRegistry services,
			MediaItemService mediaStore,
			MediaFactory menuProvider,
			JPopupMenu menu, Window owner, SelectionProvider<RegularFile> selectionProvider,
			Selection<BrowseItem> selection,
			Selection<RegularFile> currentItem,
			 SelectionProvider<BrowseItem> multiSelection,
			de.lanteno.mediatool.services.PathBuilder transferService, EventPublisher navigator) {
		this.mediaStore = mediaStore;
		this.actionFactory = actionFactory;
		this.metadataClipboard = metadataClipboard;
		this.menu = menu;
		this.lutMenuFactory = lutMenuFactory;
		this.metadataCache = metadataCache;
		this.services = services;
		this.selection = selection;
		this.selectionProvider = selectionProvider;
		this.currentItem = currentItem;
		this.multiSelection=multiSelection;
		this.actionBuilder = actionBuilder;
		this.menuProvider = menuProvider;
		this.mediaProcessor = mediaProcessor;
		this.owner = owner;
		this.transferService = transferService;
		this.navigator = navigator;
		// Built once over the selection; the add methods that vary by selection ask it which kinds
		// of items are selected.
		this.capabilities = new SelectionAnalysis(selection);
	}
	public void addNavigationItems() {
		// One selected item gets item-specific service actions for currentItem.first(); any other
		// count gets actions for the whole selection.
		if (capabilities.isSingleSelected()) {
			menu.add(ActionMenus.toMenu(ActionMenus.createItemActions(services, currentItem.first())));
		} else {
			menu.add(ActionMenus.toMenu(ActionMenus.createSelectionActions(services, currentItem)));
		}
		menu.add(new ActionItem("ItemShowInFileManager", actionBuilder.getActionInstance(ShowInFileManagerAction.class, selectionProvider)));
		menu.add(new ActionItem("OpenEnclosingFolder", new OpenFolderAction(this,Resources.getText("Actions.OpenEnclosingFolder"))));
	}

	public void addEditItems(boolean refresh, Supplier<Object> transferHandlerSupplier) {
		// edit

		menu.addSeparator();
		// Delete sits between two separators, apart from the other edit items.
		menu.add(new ActionItem("Delete",  actionBuilder.getActionInstance(DeleteAction.class,  multiSelection)));
		menu.addSeparator();

		menu.add(new ActionItem("ItemRename",  actionBuilder.getActionInstance(RenameAction.class,  multiSelection)));

		menu.add(new ActionItem("Copy", new CopyAction(this,
				SwingResources.getMessage("Actions.Copy.Mnemonic"),
				transferHandlerSupplier)));

		// Refresh is offered only when the caller asks for it.
		if (refresh) {
			menu.add(new ActionItem("Refresh", new RefreshAction(this,Resources.getText("Browser.Actions.Refresh"))));
		}

	}

	/** metadata services */
	public void addMetadataActions() {
		final ActionGroup serviceActions = ActionMenus.createServiceActions(services,
				actionFactory, actionBuilder, multiSelection);

		// Metadata actions are built only if the app context supports at least one
		// MetadataFeature. Otherwise the value is null, and the null checks below treat it as an
		// empty group.
		final ActionGroup metaDataActions = actionFactory.supportsAny(MetadataFeature.values()) ? ActionMenus.createMetadataActions(
				actionBuilder, multiSelection) : null;
		// One separator precedes the metadata section only when at least one of the two groups has
		// entries, so an empty section leaves no stray separator.
		if (!serviceActions.isEmpty()
				|| metaDataActions != null && !metaDataActions.isEmpty()) {
			menu.addSeparator();
		}
		if (!serviceActions.isEmpty()) {
			menu.add(ActionMenus.toMenu(serviceActions));
		}
		if (metaDataActions != null && !metaDataActions.isEmpty()) {
			menu.add(ActionMenus.toMenu(metaDataActions));
		}
	}

	public void addMediaItems(boolean sequenceItems) {

		// Tracks whether the media section already has its separator, so each later group adds one
		// only if none was placed; the section thus gets at most one.
		boolean showSeparator = false;
		// Conversion is offered only when the caller allows sequence items and the selection holds
		// video or audio.
		if (sequenceItems && capabilities.isVideoOrAudio()) {
			menu.addSeparator();
			showSeparator = true;
			final ActionGroup converterAction = ConversionActions.create(actionBuilder,
					menuProvider,
					this.owner,
					() -> new ListSelection<>(
							StreamSupport.stream(selectionProvider.selection().spliterator(), false)
									.map(Clip2::of)
									.collect(Collectors.toList())),
					from -> (!capabilities.hasVideo() || from.getContentTypes().contains(ClientContext.VIDEO))
							&& (!capabilities.hasAudio() || from.getContentTypes().contains(ClientContext.AUDIO)),
					null, "ConvertItem", null,
					ConversionKind.CONVERT);
			converterAction.putValue(Action.NAME, Resources.getText("Browser.Actions.Convert")); //$NON-NLS-1$
			menu.add(ActionMenus.toMenu(converterAction));

			// Combining needs more than one selected item.
			if (selection.size() > 1) {
				final ActionGroup resequenceAction = ConversionActions.create(actionBuilder,
						menuProvider, this.owner, () -> new ListSelection<>(
								StreamSupport.stream(selectionProvider.selection().spliterator(), false)
										.map(Clip2::of)
										.collect(Collectors.toList())),
						from -> (!capabilities.hasVideo() || from.getContentTypes().contains(ClientContext.VIDEO))
								&& (!capabilities.hasAudio() || from.getContentTypes().contains(ClientContext.AUDIO)),
						null, "ConcatItems", null,ConversionKind.CONCAT);
				resequenceAction.putValue(Action.NAME, Resources.getText("Browser.Actions.Combine")); //$NON-NLS-1$
				menu.add(ActionMenus.toMenu(resequenceAction));
			}
		}

		// Image-only selections get the batch transform, after a separator if none was placed yet.
		if (capabilities.isImageOnly()) {
			if (!showSeparator) {
				menu.addSeparator();
				showSeparator = true;
			}
			menu.add(new ActionItem("BatchImageTransform", actionBuilder.getActionInstance(BatchImageTransformAction.class, selectionProvider)));
		}

		// sequence actions dependent on metadata such as frame rate
		if (capabilities.isVideoOrAudio()) {
			final ActionGroup sequenceItemsActions = ActionMenus.createSequenceActions(
					menuProvider, actionBuilder, multiSelection);

			// Added only when the factory returns entries.
			if (!sequenceItemsActions.isEmpty()) {
				if (!showSeparator) {
					menu.addSeparator();
					showSeparator = true;
				}
				menu.add(ActionMenus.toMenu(sequenceItemsActions));
			}
		}

		// Export of markers as stills applies only to video-only selections.
		if (capabilities.isVideoOnly()) {
			if (!showSeparator) {
				menu.addSeparator();
				showSeparator = true;
			}
			menu.add(new ActionItem("ExportMarkersAsStills", actionBuilder.getActionInstance(ExportMarkersAsStillsAction.class,
					selectionProvider, Resources.getText("Browser.Actions.ExportMarkersAsStills"))));
		}
	}

	/**
	 * Adds menu items for metadata import
	 */
	public void addImportItems() {
		// This section always starts with a separator, and paste metadata is always added, so the
		// section is never empty.
		menu.addSeparator();

		final ActionGroup importMetadataActions = ActionMenus.createImportActions(
				services,
				actionBuilder,
				actionFactory, multiSelection);
		if (!importMetadataActions.isEmpty()) {
			menu.add(ActionMenus.toMenu(importMetadataActions));
		}
		// The delegating import is offered only if some ImportFormat exists for the app context.
		if (ImportFormat.hasFormatFor(actionFactory)) {
			menu.add(new ActionItem("ImportMetadata", actionBuilder
					.createAction(DelegatingMetadataImportAction.class, Resources.formatText(
							"Actions.Ellipsify", Resources.formatText("Actions.Import.Metadata")), mediaProcessor,selectionProvider)));
		}
		menu.add(new ActionItem("PasteMetadata",
				actionBuilder.getActionInstance(PasteMetadataAction.class, multiSelection, Resources.formatText(
						"Actions.Ellipsify", Resources.getText("Actions.PasteMetadata")), metadataClipboard)));
	}

	/**
	 * Adds processing, tag and multi-edit actions, then one LUT menu each for camera and creative
	 * LUTs. frameProcessorGetter is used twice: the factory gets it directly, and each
	 * ApplyLutAction gets the processor it returns for its category and subcategory, or null when
	 * the Optional is empty.
	 */
	public void addLutItems(BiFunction<LutCategory, LutSubcategory, Optional<FrameProcessor>> frameProcessorGetter) {
		// LUT actions
		menu.addSeparator();
		menu.add(ActionMenus.toMenu(ActionMenus.createProcessingActions(multiSelection, actionBuilder)));

		menu.add(new ActionItem("MetadataTags", actionBuilder.getActionInstance(MetadataTagsAction.class,  multiSelection)));

		menu.add(new ActionItem("MetadataMultiEdit", actionBuilder.getActionInstance(MetadataMultiEditAction.class,  multiSelection)));

		// The lambda builds one ApplyLutAction for a category and subcategory pair, reading the
		// selection through a supplier. The factory result's menu field is cast to JMenuItem
		// before adding.
		menu.add((JMenuItem) lutMenuFactory.createLutMenu(
						LutCategory.CAMERA_LUTS,
						frameProcessorGetter,
						(cat, sub) -> new ApplyLutAction(
								() -> selection,
								actionBuilder,
								mediaProcessor,
								mediaStore,
								cat, sub,
								frameProcessorGetter.apply(cat, sub).orElse(null)))
				.menu);

		menu.add((JMenuItem) lutMenuFactory.createLutMenu(
						LutCategory.CREATIVE_LUTS,
						frameProcessorGetter,
						(cat, sub) -> new ApplyLutAction(
								() -> selection,
								actionBuilder,
								mediaProcessor,
								mediaStore,
								cat, sub,
								frameProcessorGetter.apply(cat, sub).orElse(null)))
				.menu);
	}

	public void addReportItems() {
		// reports
		menu.addSeparator();
		menu.add(new ActionItem("CreateReport", actionBuilder
				.createAction(CreateReportAction.class,  multiSelection)));
		menu.add(new ActionItem("PreAnalyzeAction", actionBuilder.getActionInstance(PreAnalyzeAction.class,  multiSelection)));
	}

	/** Add internal debug items. */
	public void addDebugItems() {
		// Debug items appear only in development mode or with debug mode enabled; the
		// clear-metadata and development tools further need development mode.
		if (MediaTool.isDevelopmentMode() || DebugMode.isEnabled()) {
			boolean separatorAdded = false;
			// The per-item debug actions need a single selected item.
			if (capabilities.isSingleSelected()) {
				menu.addSeparator();
				separatorAdded = true;
				menu.add(actionBuilder
						.createAction(ItemDebugAction.class, selectionProvider));

				menu.add(actionBuilder
						.createAction(ItemDetailsDebugAction.class, selectionProvider));

				menu.add(actionBuilder
						.createAction(ItemListDebugAction.class,  multiSelection));
			}

			// Adds the separator when the single-item branch was skipped, so
			// SelectionInspectAction never directly follows the previous group.
			if (!separatorAdded) {
				menu.addSeparator();
				separatorAdded = true;
			}

			menu.add(actionBuilder.getActionInstance(SelectionInspectAction.class,  multiSelection));

			if (MediaTool.isDevelopmentMode()) {
				if (!separatorAdded)
					menu.addSeparator();

				// ClearMetadataAction takes this menu as owner to reach the selections, store and
				// registry.
				menu.add(new ClearMetadataAction(this,Resources.getText("Browser.Actions.ClearDescriptiveMetaData")));
				menu.add(actionBuilder
						.createAction(DevelopmentItemAction.class, selectionProvider));

				menu.add(actionBuilder.getActionInstance(DevelopmentItemToolAction.class, selectionProvider));
			}
		}
	}

}
