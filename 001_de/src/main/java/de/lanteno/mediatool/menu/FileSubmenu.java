/*
 * Builds the File menu and keeps its selection-dependent parts in step with the view selection and
 * the recent-files list. The constructor creates a single Open With submenu and the send-to and
 * export action maps, then registers this object as a selection listener. createMenu later
 * assembles items around them, and some of those items depend on the platform. Selection changes
 * arrive through changed and go to onSelectionChanged, which updates the action maps and resets
 * Open With to its default entry. RecentsEvents on the bus reach a MenuItemReplacer for the
 * recent-files submenu. The package's exit and preferences actions use this class's
 * package-visible container field.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.Pair;
import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.ObservableSelection;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.TransformingModel;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.RecentsEvent;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.ClearMenuAction;
import de.lanteno.mediatool.actions.DeleteAction;
import de.lanteno.mediatool.actions.MediaAction;
import de.lanteno.mediatool.actions.OpenFileAction;
import de.lanteno.mediatool.actions.ReopenProviderAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.browser.actions.CorrectTimestampAction;
import de.lanteno.mediatool.browser.actions.ShowInFinderAction;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.importmetadata.ImportFormat;
import de.lanteno.mediatool.importmetadata.ImportMetadataAction;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.process.Platform;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.ui.action.BaseAction;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FileSubmenu extends MenuContributor implements ChangeListener2 {

  public FileSubmenu(final SwingApplication container, final SelectionModel selectionModel, final EventBus eventBus,
    final AppStore settings, final PresetManager presets, final IndexControl recentFiles,
    final EditingAppProvider fileServices) {
    this.container = container;
    this.selectionModel = selectionModel;
    this.eventBus = eventBus;
    this.settings = settings;
    this.recentFiles = recentFiles;
    this.fileServices = fileServices;
    // Created once, so every menu built by createMenu shares this same Open With JMenu and its
    // default item.
    this.openWithMenu = MenuFactory.createMenu(Resources.getText("Actions.OpenWith.Mnemonic"));
    final String defaultItem = "FileOpenWith.default";
    // The default entry uses "FileOpenWith.default" as its localization key and "<Default>" as its
    // action name; onSelectionChanged keeps it at index 0.
    this.defaultOpenWithItem = new LocalizedMenuItem(defaultItem, new DefaultAppAction(defaultItem, "<Default>",
      selectionModel, container, fileServices));
    // Both action maps are built once and then updated in place by onSelectionChanged.
    this.sendToActions = ActionMenus.sendToActions(fileServices, settings, container, selectionModel);
    this.exportActions = ActionMenus.exportActions(fileServices, settings, presets, container, selectionModel);
    // Registered last, after every field that onSelectionChanged reads has been assigned; updates
    // therefore flow even before createMenu is ever called.
    this.selectionModel.addChangeListener(this);
  }

  @Override
  public JMenu createMenu() {
    final DescriptiveMetadataStore metaStore = container.getContainer().getInstance(DescriptiveMetadataStore.class);

    final JMenu fileMenu = MenuFactory.createMenu(Resources.getText("Menus.File"));
    // Maps each selected ViewItem to its details, for the timestamp and file-manager actions that
    // work on details rather than on view items.
    TransformingModel detailsSelection = new TransformingModel<>(this.selectionModel, ViewItem::getDetails);

    fileMenu.add(new LocalizedMenuItem("FileOpen", container.getContainer().getInstance(OpenFileAction.class)));
    fileMenu.add(new LocalizedMenuItem("WorkspaceAdd", BaseAction.withMnemonic(container.getActionInstance(MediaAction.class),
      Resources.getText("Navigator.Workspace.Actions.Add.Mnemonic"))));
    // Also registers a listener on the event bus for recent-file changes; see createRecentItem.
    fileMenu.add(createRecentItem(fileMenu));
    {
      fileMenu.addSeparator();
    }
    fileMenu.add(createOpenWithItem());
    fileMenu.add(new LocalizedMenuItem("ItemRename", container.getActionInstance(RenameAction.class, this.selectionModel)));
    // On Mac the delete package's DeleteAction is used with no explicit mnemonic; elsewhere the
    // actions package's DeleteAction gets the Actions.Delete.Mnemonic.
    if (Platform.isMac()) {
      fileMenu.add(new LocalizedMenuItem("Delete", container.getActionInstance(
        de.lanteno.mediatool.delete.DeleteAction.class, this.selectionModel)));
    }
    else {
      fileMenu.add(new LocalizedMenuItem("Delete", BaseAction.withMnemonic(container.getActionInstance(DeleteAction.class, this.selectionModel),
        Resources.getText("Actions.Delete.Mnemonic"))));
    }

    {
      fileMenu.addSeparator();
    }
    // Checked each time the menu is built, so the item appears only if the settings offer an
    // import format at that moment; the action gets a new ObservableSelection rather than the view
    // selection.
    if(ImportFormat.hasFormatFor(this.settings)) {
      fileMenu.add(new LocalizedMenuItem("ImportMetadata",
        container.getActionInstance(ImportMetadataAction.class,
          Resources.formatText("Actions.Ellipsify", new Object[]{Resources.formatText("Actions.Import.Metadata", new Object[0])}),
          this.recentFiles, new ObservableSelection())));
    }
    fileMenu.add(createExportMenu());
    fileMenu.add(createSendToMenu());
    {

      fileMenu.addSeparator();
    }
    // Receives the details selection built above, not the raw view selection.
    fileMenu.add(new LocalizedMenuItem("CorrectRecordingTime", container.getActionInstance(CorrectTimestampAction.class,
      detailsSelection)));
    {
      fileMenu.addSeparator();
    }
    fileMenu.add(new LocalizedMenuItem("ItemShowInFileManager", container.getActionInstance(ShowInFinderAction.class,
      detailsSelection)));
    // Preferences and Exit are placed in this menu only when Platform.hasAppMenu() returns true.
    if (Platform.hasAppMenu()) {
      fileMenu.addSeparator();
      fileMenu.add(new LocalizedMenuItem("ApplicationPreferences", new ApplicationPreferencesAction(this, Resources.getText("Actions.Preferences"))));
      fileMenu.addSeparator();
      fileMenu.add(new LocalizedMenuItem("ApplicationExit", new ApplicationExitAction(this, Resources.getText("Actions.Exit.Mnemonic"))));
    }

    return fileMenu;
  }

  /**
   * Each call registers one more MenuItemReplacer on the bus for RecentsEvent, tied to the file
   * menu passed in.
   */
  private JMenuItem createRecentItem(JMenu fileMenu) {
    final JMenuItem result = createAddRecentMenu();
    this.eventBus.register(new MenuItemReplacer(this, fileMenu), RecentsEvent.class);
    return result;
  }

  private JMenuItem createExportMenu() {
    final JMenu menu = MenuFactory.createMenu(Resources.getText("Browser.Actions.Export"));
    ActionMenus.addEntriesToMenu(this.exportActions, menu);
    return menu;
  }

  private JMenuItem createSendToMenu() {
    final JMenu menu = MenuFactory.createMenu(Resources.getText("Browser.Actions.SendTo"));
    ActionMenus.addEntriesToMenu(this.sendToActions, menu);
    return menu;
  }

  /**
   * Mutates the shared openWithMenu instead of creating a new one, adding the default item and
   * another SubmenuRebuilder menu listener.
   */
  private JMenuItem createOpenWithItem() {
    this.openWithMenu.add(this.defaultOpenWithItem);
    this.openWithMenu.addMenuListener(new SubmenuRebuilder(this));
    return this.openWithMenu;
  }

  /**
   * Adds one ReopenProviderAction item per Pair in the recent list, in list order, then a
   * separator only when the list is non-empty, then the Clear item; for an empty list the submenu
   * holds the Clear item alone.
   */
  final JMenuItem createAddRecentMenu() {
    final JMenu menu = MenuFactory.createMenu(Resources.getText("Navigator.Workspace.Actions.AddRecent"));
    List recentFiles = this.recentFiles.getSettings();
    for (Pair res : (List<Pair>) recentFiles) {
      ReopenProviderAction action = container.getActionInstance(ReopenProviderAction.class, res);
      menu.add(new LocalizedMenuItem(action));
    }
    if (!recentFiles.isEmpty()) menu.addSeparator();
    menu.add(new LocalizedMenuItem("FileClearRecent", container.getContainer().getInstance(ClearMenuAction.class)));
    return menu;
  }

  @SuppressWarnings("unchecked")
  public void onSelectionChanged(Sequence<ViewItem> oldSelection, Sequence<ViewItem> newSelection) {
    ActionMenus.setEnabledForSelection(this.sendToActions, newSelection);
    ActionMenus.applySelectionFilters(this.exportActions, newSelection);
    // Open With is cleared only when something other than the default item sits at index 0; the
    // default item is then restored as its single entry.
    if (this.openWithMenu.getItem(0) != this.defaultOpenWithItem) {
      this.openWithMenu.removeAll();
      this.openWithMenu.add(this.defaultOpenWithItem);
    }
  }

  @Override
  public void changed(Object old, Object nju) {
    this.onSelectionChanged((Sequence<ViewItem>) old, (Sequence<ViewItem>) nju);
  }

  /**
   * Package-visible so that helper actions in this package, such as exit and preferences, can
   * reach the application.
   */
  final SwingApplication container;
  final SelectionModel selectionModel;
  private final EventBus eventBus;
  private final AppStore settings;
  private final IndexControl recentFiles;
  final EditingAppProvider fileServices;
  private final ActionMap2 exportActions;
  /**
   * Shared Open With submenu; createOpenWithItem and onSelectionChanged both modify it.
   */
  final JMenu openWithMenu;
  private ActionMap2 sendToActions;
  private LocalizedMenuItem defaultOpenWithItem;
  private static final int LIMIT = 2;
}
