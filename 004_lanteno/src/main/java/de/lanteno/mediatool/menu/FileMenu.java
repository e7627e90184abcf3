/*
 * Builds the File menu for the media browser and keeps its selection-dependent entries in step
 * with the current selection. The constructor builds the send-to, deliver-to, export-metadata,
 * export-subclips and export-markers actions once, then registers this object as a listener on the
 * ingest context. Each selection change reaches changed, which forwards to updateMenus to enable
 * or disable those actions and reset the Open With submenu. createMenu assembles the visible menu
 * from the prebuilt groups plus actions created on each call. The recent-files submenu gets a
 * volume-change subscriber through bindRecentMenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.core.ActionGroup;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.core.DefaultOptions;
import de.lanteno.app.core.ItemSource;
import de.lanteno.app.core.MediaSelection;
import de.lanteno.app.events.EventBus;
import de.lanteno.app.features.FeatureChecker;
import de.lanteno.base.Pair;
import de.lanteno.base.ValueChangeListener;
import de.lanteno.media.components.delivery.DeliveryFeature;
import de.lanteno.media.components.importing.ImportService;
import de.lanteno.media.components.mm.VolumeChangedEvent;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.MediaKindCollector;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionHandler;
import de.lanteno.mediatool.actions.BrowserActions;
import de.lanteno.mediatool.actions.ClearRecentAction;
import de.lanteno.mediatool.actions.DeleteItemsAction;
import de.lanteno.mediatool.actions.OpenFileAction;
import de.lanteno.mediatool.actions.RecentFileAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.danglingmetadata.DanglingMetadataExportAction;
import de.lanteno.mediatool.export.StillsExportAction;
import de.lanteno.mediatool.files.DeleteFilesAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.actions.CorrectRecordingTimeAction;
import de.lanteno.mediatool.item.actions.ShowInFinderAction;
import de.lanteno.mediatool.filter.model.IngestService;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.importmetadata.ImportMetadataSupport;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.services.ServiceRegistry;
import de.lanteno.process.Platform;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.ui.action.BaseAction;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FileMenu extends AbstractMenu implements ValueChangeListener {

	private static final int DEFAULT_LIMIT = 2;

	final SwingApplication injector;

	final IngestService context;

	private final EventBus eventBus;

	private final FeatureChecker settings;

	private final IndexControl recentFiles;

	final ServiceRegistry services;

	/**
	 * Shared Open With submenu, created once. openWithMenu fills it with the default entry, and
	 * updateMenus resets it to that entry.
	 */
	final JMenu openWithMenu;

	@Nonnull
	private final ActionGroup exportMetadataAction;

	/**
	 * Null when no delivery feature is enabled. Both createMenu and updateMenus check for null
	 * before using it.
	 */
	@Nullable
	private final ActionGroup deliverToAction;

	@Nonnull
	private final ActionGroup exportSubclipsAction;

	@Nonnull
	private ActionGroup sendToAction;

	@Nonnull
	private ActionMenuItem openWithDefaultItem;

	@Nonnull
	private StillsExportAction exportMarkersAction;

	/**
	 * Construct the file menu
	 */
	public FileMenu(final SwingApplication injector,
			final IngestService context, final EventBus eventBus,
			final FeatureChecker settings, final ImportService importService,
			final IndexControl recent, final ServiceRegistry services) {
		this.injector = injector;
		this.context = context;
		this.eventBus = eventBus;
		this.settings = settings;
		this.recentFiles = recent;
		this.services = services;

		openWithMenu = MenuFactory
				.newMenu(Resources.getString("Actions.OpenWith.Mnemonic"));

		final String key = "FileOpenWith.default";
		// The default Open With entry is built once and reused, so updateMenus can test identity
		// against it.
		openWithDefaultItem = new ActionMenuItem(key, new DefaultAppAction(key, "<Default>",
				context, injector, services));

		// prepare menus
		sendToAction = BrowserActions.buildSendToMenu(services, settings,
				injector, context);

		// Delivery targets are built only if at least one DeliveryFeature value is enabled.
		// Otherwise the group stays null.
		deliverToAction = settings.isAnyEnabled(
				DeliveryFeature.values()) ? BrowserActions
				.buildDeliverToMenu(injector, context) : null;

		exportMetadataAction = BrowserActions.buildExportMenu(services,
				injector, settings, context);

		this.exportSubclipsAction = BrowserActions.buildExportSubclipsMenu(
				importService, injector, context);

		// Export Markers gets its own item source that maps each view item to its file, separate
		// from the one built in createMenu.
		this.exportMarkersAction = injector.getActionInstance(StillsExportAction.class,
				new ItemSource<>(context,
						ViewItem::getFile), Resources
				.getString("Browser.Actions.ExportMarkersAsStills"));

		// Registration comes after all groups used by updateMenus have been assigned.
		context.addListener(this);
	}

	/**
	 * Creates the menu.
	 */
	@Override
	@Nonnull
	public JMenu createMenu() {
		final JMenu fileMenu = MenuFactory.newMenu(Resources.getString("Menus.File"));

		// Item source over the current context that maps each ViewItem to its file. It is shared
		// by the show-in-file-manager and recording-time actions.
		final ItemSource<ViewItem> ds = new ItemSource<>(context,
				ViewItem::getFile);

		// Open File and, in recentFilesMenu, Clear Recent are created fresh through the injector
		// builder on each createMenu call.
		fileMenu.add(new ActionMenuItem("FileOpen", this.injector.builder()
				.create(OpenFileAction.class)));

		final var wa = BaseAction.withMnemonic(
				this.injector.getActionInstance(ActionHandler.class),
				Resources.getString("Navigator.Workspace.Actions.Add.Mnemonic"));

		fileMenu.add(new ActionMenuItem("WorkspaceAdd", wa));

		// The whole file menu, not the recent submenu, is handed to the volume-change subscriber.
		fileMenu.add(bindRecentMenu(fileMenu));

		fileMenu.addSeparator();

		fileMenu.add(openWithMenu());

		fileMenu.add(new ActionMenuItem("ItemShowInFileManager", this.injector.getActionInstance(
				ShowInFinderAction.class, ds)));

		fileMenu.addSeparator();

		// On macOS deletion uses DeleteFilesAction. Other platforms use DeleteItemsAction with an
		// explicit mnemonic.
		if (Platform.isMac()) {
			fileMenu.add(new ActionMenuItem("Delete", this.injector.getActionInstance(
					DeleteFilesAction.class, this.context)));
		} else {
			fileMenu.add(new ActionMenuItem("Delete", BaseAction.withMnemonic(
					this.injector.getActionInstance(DeleteItemsAction.class, this.context),
					Resources.getString("Actions.Delete.Mnemonic"))));
		}

		fileMenu.addSeparator();

		fileMenu.add(new ActionMenuItem("ItemRename",
				this.injector.getActionInstance(RenameAction.class, this.context)));

		fileMenu.addSeparator();

		fileMenu.add(sendToMenu());

		// Deliver To is omitted both when delivery is disabled (null group) and when the built
		// group has no entries.
		if (deliverToAction != null && deliverToAction.size() > 0) {
			fileMenu.add(deliverToMenu(deliverToAction));
		}

		fileMenu.addSeparator();

		fileMenu.add(exportSubclipsMenu());

		fileMenu.add(new ActionMenuItem("ExportMarkersAsStills",
				exportMarkersAction));

		fileMenu.addSeparator();

		fileMenu.add(exportMetadataMenu());

		// Import Metadata appears only when ImportMetadataSupport reports it available for the
		// current feature settings.
		if (ImportMetadataSupport.isAvailable(settings)) {
			fileMenu.add(new ActionMenuItem("ImportMetadata", this.injector.getActionInstance(
					ImportMetadataAction.class, Resources.formatText("Actions.Ellipsify",
							Resources.formatText("Actions.Import.Metadata")), recentFiles,
					new DefaultOptions())));
		}

		fileMenu.addSeparator();

		fileMenu.add(new ActionMenuItem("CorrectRecordingTime", this.injector.getActionInstance(
				CorrectRecordingTimeAction.class, ds)));

		fileMenu.add(new ActionMenuItem("FindDanglingMetadata",
				this.injector.getActionInstance(
						DanglingMetadataExportAction.class,
						this.injector.getInstance(
								NavigatorViewPart.class)))
		);

		// Preferences and Exit are added here only on platforms that put application items into
		// the File menu.
		if (Platform.usesFileMenuForAppItems()) {
			fileMenu.addSeparator();
			fileMenu.add(new ActionMenuItem(
					"ApplicationPreferences",
					new PreferencesAction(this, Resources.getString("Actions.Preferences"))));
			fileMenu.addSeparator();
			fileMenu.add(new ActionMenuItem("ApplicationExit", new ExitAction(this,
					Resources.getString("Actions.Exit.Mnemonic"))));
		}

		return fileMenu;
	}

	/**
	 * Default recent menu generation.
	 */
	@Nonnull
	private JMenuItem bindRecentMenu(@Nonnull final JMenu menu) {
		// The recent submenu reflects the recent list as it is at this call. Each call also adds
		// another subscription for VolumeChangedEvent.
		final JMenuItem result = recentFilesMenu();
		this.eventBus.subscribe(new MenuRefresher(this, menu),
				VolumeChangedEvent.class);
		return result;
	}

	@Nonnull
	private JMenuItem exportMetadataMenu() {
		final JMenu exportMenu = MenuFactory.newMenu(Resources.getString("Browser.Actions.ExportMetadata"));

		BrowserActions.populateMenuFromMap(exportMetadataAction, exportMenu);
		return exportMenu;
	}

	@Nonnull
	private JMenuItem sendToMenu() {
		final JMenu menu = MenuFactory.newMenu(Resources.getString("Browser.Actions.SendTo"));

		BrowserActions.populateMenuFromMap(sendToAction, menu);

		return menu;
	}

	@Nonnull
	private JMenuItem deliverToMenu(@Nonnull final ActionGroup als) {
		final JMenu menu = MenuFactory.newMenu(Resources.getString("Browser.Actions.DeliverTo"));

		BrowserActions.populateMenuFromMap(als, menu);
		return menu;
	}

	@Nonnull
	private JMenuItem exportSubclipsMenu() {
		final JMenu menu = MenuFactory.newMenu(Resources.getString("Browser.Actions.ExportSubclips"));

		BrowserActions.populateMenuFromMap(exportSubclipsAction, menu);
		return menu;
	}

	@Nonnull
	private JMenuItem openWithMenu() {
		// Each call adds the default entry and a new SelectionMenuListener to the shared submenu.
		this.openWithMenu.add(openWithDefaultItem);

		openWithMenu.addMenuListener(new SelectionMenuListener(this));

		return openWithMenu;
	}

	/**
	 * Generates menu entries for the most recently opened files.
	 * 
	 * @return JMenu
	 */
	@Nonnull
	final JMenuItem recentFilesMenu() {
		final JMenu menu = MenuFactory.newMenu(Resources.getString("Navigator.Workspace.Actions.AddRecent"));

		// One entry per recent pair, in the order returned. With an empty list the submenu holds
		// only Clear Recent, without a separator.
		final List<Pair> mru = recentFiles.getRecentItems();
		for (final Pair p : mru) {
			final var a1 = injector.getActionInstance(RecentFileAction.class, p);
			menu.add(new ActionMenuItem(a1));
		}

		if (!mru.isEmpty()) {
			menu.addSeparator();
		}

		menu.add(new ActionMenuItem("FileClearRecent", this.injector.builder()
				.create(ClearRecentAction.class)));

		return menu;
	}

	/**
	 * Runs on every selection change; the old selection is not read. Example: a non-empty
	 * selection with no video disables Export Markers As Stills, and an empty selection disables
	 * it whatever the kinds.
	 */
	public void updateMenus(final MediaSelection<ViewItem> oldSel,
			final MediaSelection<ViewItem> newSel) {
		// Media kinds of the new selection, shared by the subclip and marker checks.
		final var selectionKinds = new MediaKindCollector(newSel);

		// Send To and Deliver To are enabled by selection alone. Export Metadata is enabled only
		// for audio or video selections, and export subclips by media kind.
		BrowserActions.enableForSelection(sendToAction, newSel);
		if (deliverToAction != null) {
			BrowserActions.enableForSelection(deliverToAction, newSel);
		}

		BrowserActions.enableForAudioVideoSelection(exportMetadataAction,
				newSel);
		BrowserActions.enableByMediaKind(exportSubclipsAction, newSel,
				selectionKinds);

		exportMarkersAction.setEnabled(!newSel.isEmpty()
				&& selectionKinds.containsVideo());

		// If anything other than the default entry sits at position 0, the submenu is cleared and
		// left holding only the default entry.
		if (openWithMenu.getItem(0) != openWithDefaultItem) {
			openWithMenu.removeAll();
			openWithMenu.add(openWithDefaultItem);
		}
	}

	@Override
	public void changed(final Object oldVal, final Object newVal) {

		// Unchecked casts. Values from the context must be MediaSelection instances, otherwise a
		// ClassCastException is thrown here.
		this.updateMenus((MediaSelection<ViewItem>) oldVal,
				(MediaSelection<ViewItem>) newVal);
	}
}
