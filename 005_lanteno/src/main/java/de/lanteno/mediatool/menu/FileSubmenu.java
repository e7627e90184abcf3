/*
 * Builds the File menu and keeps its selection-dependent actions in step with the browse
 * selection. The constructor creates the long-lived action groups: send to, an optional deliver
 * to, export metadata and export markers. It registers this object on the selection, and registers
 * a weakly held listener on the media factory that rebuilds the export subclips submenu when
 * presets change. buildMenu assembles items in a fixed order and adds some only when preferences
 * or the platform allow it. Every selection change runs selectionChanged, which recomputes which
 * actions are enabled and cuts the open with submenu back to its default item.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.ActionGroup;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.ImportOptions;
import de.lanteno.app.desktop.MappedSelectionModel;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.events.EventBus;
import de.lanteno.base.RecentItem;
import de.lanteno.base.ValueChangeListener;
import de.lanteno.base.WeakValueChangeListener;
import de.lanteno.media.components.delivery.DeliveryTarget;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.RecentEvent;
import de.lanteno.media.components.transcoding.MediaFactory;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.ActionGroups;
import de.lanteno.mediatool.actions.AddRecentWorkspaceAction;
import de.lanteno.mediatool.actions.AddWorkspaceAction;
import de.lanteno.mediatool.actions.ClearRecentAction;
import de.lanteno.mediatool.actions.OpenFileAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.metadata.maintenance.FindDanglingMetadataAction;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.browse.actions.CorrectRecordingTimeAction;
import de.lanteno.mediatool.browse.actions.ShowInFileManagerAction;
import de.lanteno.mediatool.browse.selection.MenuContext;
import de.lanteno.mediatool.deletion.DeleteAction;
import de.lanteno.mediatool.export.ExportMarkersAsStillsAction;
import de.lanteno.mediatool.importing.ImportFormats;
import de.lanteno.mediatool.importing.ImportMetadataAction;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.mediatool.services.ServiceRegistry;
import de.lanteno.platform.Platform;
import de.lanteno.swing.ActionItem;
import de.lanteno.swing.MenuBuilder;
import de.lanteno.ui.action.BaseAction;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FileSubmenu extends AbstractMenu implements ValueChangeListener {

    private static final int RECENT_LIMIT = 2;

    final Application context;

    private final EventBus eventBus;

    @Nonnull
    private final MediaFactory mediaRegistry;

    private final ProviderRegistry recentFiles;
    final ServiceRegistry serviceRegistry;

    final MenuContext selection;
    private final AppContext preferences;

    // A single instance, held so that selectionChanged can reset it after entries have been added
    // to it.
    final JMenu openWithMenu;

    // A single instance that createExportSubclipsMenu fills and the presets listener empties and
    // refills.
    private final JMenu exportSubclipsMenu;

    @Nonnull
    private final ActionGroup exportMetadataAction;
    // Null when the preferences support no DeliveryTarget value. buildMenu and selectionChanged
    // both check for null before using it.
    @Nullable
    private final ActionGroup deliverToAction;
    // Replaced each time createExportSubclipsMenu runs. It stays null until then, so
    // selectionChanged skips it before the menu is first built.
    @Nullable
    private ActionGroup deliverToActionCurrent;
    @Nonnull
    private final ActionGroup sendToAction;
    @Nonnull
    private final ActionItem openWithDefaultItem;
    @Nonnull
    private final ExportMarkersAsStillsAction exportMarkersAction;

    public FileSubmenu(final Application context, final MenuContext selection, final EventBus eventBus, final AppContext preferences, final MediaFactory mediaRegistry, final ProviderRegistry recentFiles, final ServiceRegistry serviceRegistry) {
        this.context = context;
        this.selection = selection;
        this.eventBus = eventBus;
        this.preferences = preferences;
        this.mediaRegistry = mediaRegistry;
        this.recentFiles = recentFiles;
        this.serviceRegistry = serviceRegistry;

        openWithMenu = MenuBuilder.createMenu(Resources.getMessage("Actions.OpenWith.Mnemonic"));

        {
            // The same key names both the menu item and the default app action, whose visible
            // label is "<Default>".
            final String key = "FileOpenWith.default";
            openWithDefaultItem = new ActionItem(
                    key,
                    new DefaultAppAction(key, "<Default>", selection, context, serviceRegistry));
        }
        sendToAction = ActionGroups.createSendToActions(serviceRegistry, preferences, context, selection);
        // Deliver to actions are built only if the preferences support at least one DeliveryTarget
        // value.
        deliverToAction = preferences.supportsAny(DeliveryTarget.values())
                        ? ActionGroups.createDeliverToActions(context, selection)
                        : null;
        exportMetadataAction = ActionGroups.createExportMetadataActions(serviceRegistry, context, preferences, selection);
        // The action sees the selection through a MappedSelectionModel that resolves each entry
        // via BrowseItem::resolve.
        exportMarkersAction = context.create(ExportMarkersAsStillsAction.class,
                new MappedSelectionModel(selection, BrowseItem::resolve),
                Resources.getMessage("Browser.Actions.ExportMarkersAsStills"));

        // From here on, changed() forwards every selection change to selectionChanged, even before
        // buildMenu has run.
        selection.addListener(this);

        exportSubclipsMenu = MenuBuilder.createMenu(Resources.getMessage("Browser.Actions.ExportSubclips"));
        // Empties the submenu and refills it from the current presets. createExportSubclipsMenu
        // also replaces deliverToActionCurrent, so enablement follows the new group.
        ValueChangeListener<Void> transcodingPresetsChangeListener = (oldValue, newValue) -> {
            exportSubclipsMenu.removeAll();
            createExportSubclipsMenu();
        };
        // The factory only gets a weak wrapper together with its own removeListener method. The
        // subclips rebuild therefore keeps working only while the lambda stays reachable through
        // the client property below.
        mediaRegistry.addListener(new WeakValueChangeListener(transcodingPresetsChangeListener, mediaRegistry::removeListener));
        // the menu holds the only strong reference to the listener
        exportSubclipsMenu.putClientProperty("de.lanteno.weakRef.transcodingPresetsChangeListener", transcodingPresetsChangeListener);
    }

    @Override
    @Nonnull
    public JMenu buildMenu() {
        final JMenu JMenu = MenuBuilder.createMenu(Resources.getMessage("Menus.File"));

        // Shared by the show-in-file-manager and correct-recording-time actions, so both act on
        // the resolved browse items rather than on the raw selection.
        final MappedSelectionModel browseItemSource = new MappedSelectionModel<>(selection, BrowseItem::resolve);

        JMenu.add(new ActionItem("FileOpen", context.newScope().create(OpenFileAction.class)));
        JMenu.add(new ActionItem("WorkspaceAdd", BaseAction.withMnemonic(context.create(AddWorkspaceAction.class, new Object[0]), Resources.getMessage("Navigator.Workspace.Actions.Add.Mnemonic"))));

        // Besides returning the recent submenu, this subscribes a refresh listener for RecentEvent
        // that holds this top-level menu.
        JMenu.add(addRecentFilesMenu(JMenu));
        JMenu.addSeparator();

        JMenu.add(createOpenWithMenu());

        JMenu.add(new ActionItem("ItemShowInFileManager", context.create(ShowInFileManagerAction.class, browseItemSource)));
        JMenu.addSeparator();

        JMenu.add(new ActionItem("Delete", context.create(DeleteAction.class, selection)));
        JMenu.addSeparator();
        JMenu.add(new ActionItem("ItemRename", context.create(RenameAction.class, selection)));
        JMenu.addSeparator();
        JMenu.add(createSendToMenu());
        // The deliver to submenu appears only when the group exists and holds at least one action.
        if (deliverToAction != null && deliverToAction.size() > 0) {
            JMenu.add(createDeliverToMenu(deliverToAction));
        }
        JMenu.addSeparator();
        // This call also sets deliverToActionCurrent, which selectionChanged uses from then on.
        JMenu.add(createExportSubclipsMenu());
        JMenu.add(new ActionItem("ExportMarkersAsStills", exportMarkersAction));
        JMenu.addSeparator();
        JMenu.add(createExportMetadataMenu());
        // The import metadata item is added only when ImportFormats reports a format for the
        // current preferences.
        if (ImportFormats.hasFormatFor(preferences)) {
            JMenu.add(new ActionItem("ImportMetadata", context.create(ImportMetadataAction.class, Resources.getFormatted("Actions.Ellipsify", Resources.getFormatted("Actions.Import.Metadata")), recentFiles, new ImportOptions())));
        }
        JMenu.addSeparator();
        JMenu.add(new ActionItem("CorrectRecordingTime", context.create(CorrectRecordingTimeAction.class, browseItemSource)));

        JMenu.add(new ActionItem("FindDanglingMetadata", context.create(FindDanglingMetadataAction.class, context.getInstance(NavigatorModel.class))));

        // The preferences and exit items are added to this menu only on Windows.
        if (Platform.isWindows()) {
            JMenu.addSeparator();
            JMenu.add(new ActionItem("ApplicationPreferences", new ShowPreferencesAction(this, Resources.getMessage("Actions.Preferences"))));
            JMenu.addSeparator();
            JMenu.add(new ActionItem("ApplicationExit",
                    new ReloadAction(this, Resources.getMessage("Actions.Exit.Mnemonic"))));
        }
        return JMenu;
    }

    @Nonnull
    private JMenuItem addRecentFilesMenu(@Nonnull final JMenu JMenu) {
        final JMenuItem addRecent = createAddRecentMenu();
        eventBus.subscribe(new MenuRefreshListener(this, JMenu), RecentEvent.class);
        return addRecent;
    }

    @Nonnull
    private JMenuItem createExportMetadataMenu() {
        // Adds every action of the export metadata group to a new submenu. This happens each time
        // buildMenu runs.
        final JMenu menu = MenuBuilder.createMenu(Resources.getMessage("Browser.Actions.ExportMetadata"));
        ActionGroups.addToMenu(exportMetadataAction, menu);
        return menu;
    }

    @Nonnull
    private JMenuItem createSendToMenu() {
        final JMenu menu = MenuBuilder.createMenu(Resources.getMessage("Browser.Actions.SendTo"));
        ActionGroups.addToMenu(sendToAction, menu);
        return menu;
    }

    @Nonnull
    private JMenuItem createDeliverToMenu(@Nonnull final ActionGroup deliverToAction) {
        final JMenu menu = MenuBuilder.createMenu(Resources.getMessage("Browser.Actions.DeliverTo"));
        ActionGroups.addToMenu(deliverToAction, menu);
        return menu;
    }

    // Appends to exportSubclipsMenu without clearing it first, which is why the presets listener
    // calls removeAll before calling this.
    @Nonnull
    private JMenuItem createExportSubclipsMenu() {
        deliverToActionCurrent = ActionGroups.createExportSubclipsActions(mediaRegistry, context, selection);
        ActionGroups.addToMenu(deliverToActionCurrent, exportSubclipsMenu);
        return exportSubclipsMenu;
    }

    // Puts the default item first and attaches a MenuSelectionListener that is given this object.
    @Nonnull
    private JMenuItem createOpenWithMenu() {
        openWithMenu.add(openWithDefaultItem);

        openWithMenu.addMenuListener(new MenuSelectionListener(this));

        return openWithMenu;
    }

    @Nonnull
    final JMenuItem createAddRecentMenu() {
        final JMenu menu = MenuBuilder.createMenu(Resources.getMessage("Navigator.Workspace.Actions.AddRecent"));
        final List recentProviders = recentFiles.getRecent();
        for (final RecentItem record : (List<RecentItem>) recentProviders) {
            final AddRecentWorkspaceAction recentOpenAction = context.create(AddRecentWorkspaceAction.class, record);
            menu.add(new ActionItem(recentOpenAction));
        }
        if (!recentProviders.isEmpty()) menu.addSeparator();
        menu.add(new ActionItem("FileClearRecent", context.newScope().create(ClearRecentAction.class)));

        return menu;
    }

    // The old selection is not read; only the new one matters. The analysis built from it decides
    // stills export and the subclips group's enablement.
    public void selectionChanged(final Selection<BrowseItem> oo, final Selection<BrowseItem> no) {
        final SelectionAnalysis analysis = new SelectionAnalysis(no);
        ActionGroups.updateEnabled(sendToAction, no);
        if (deliverToAction != null) {
            ActionGroups.updateEnabled(deliverToAction, no);
        }
        ActionGroups.updateMetadataEnabled(exportMetadataAction, no);
        if (deliverToActionCurrent != null) {
            ActionGroups.updateEnabled(deliverToActionCurrent, no, analysis);
        }

        // Export markers is enabled only when the selection is non-empty and the analysis reports
        // that stills can be exported.
        exportMarkersAction.setEnabled(!no.isEmpty() && analysis.canExportStills());

        // Whenever the first entry is not the default item, the submenu is cut back to that single
        // item, which drops any entries added to it since.
        if (openWithMenu.getItem(0) != openWithDefaultItem) {
            openWithMenu.removeAll();
            openWithMenu.add(openWithDefaultItem);
        }
    }

    @Override
    public void changed(final Object oo, final Object no) {
        selectionChanged((Selection<BrowseItem>) oo, (Selection<BrowseItem>) no);
    }
}
