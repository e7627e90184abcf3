/*
 * Builds the File menu and holds the collaborators that its submenu listeners read. The open-with,
 * import, export and send-to submenus start empty, and their listeners rebuild them from this
 * object's package-private fields each time they open. The recent-files submenu is built once here
 * and rebuilt by RecentItemRefresher whenever a RecentsEvent arrives on the event bus; the
 * refresher replaces that submenu by its position in the File menu.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.RecentsEvent;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.actions.ClearMenuAction;
import de.lanteno.mediatool.actions.DeleteItemsAction;
import de.lanteno.mediatool.actions.ListModeAction;
import de.lanteno.mediatool.actions.OpenFileAction;
import de.lanteno.mediatool.actions.RecentProviderAction;
import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.mediatool.browser.action.ToolbarAction;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FileMenu  extends MenuBuilder {

    /**
     * These four package-private fields are read directly by the submenu listeners in this
     * package, and the selection holder gives them the browser's current selection.
     */
    final SelectionHolder browserModel;
    final SwingApplication services;
    final FeatureToggles settings;
    final PresetManager navigator;
    private final EventBus eventBus;
    private final MediaManager recents;
    
    public FileMenu(SwingApplication app, SelectionHolder browserModel, EventBus eventBus, FeatureToggles settings, PresetManager navigator, MediaManager recents) {
        this.services = app;
        this.browserModel = browserModel;
        this.eventBus = eventBus;
        this.settings = settings;
        this.navigator = navigator;
        this.recents = recents;
    }

    public JMenu buildMenu() {
        
        JMenu fileMenu = createMenu(Resources.getString("Menus.File"));    
        fileMenu.add(createShortcutItem(Resources.getString("Menues.File.OpenFile"), KeyEvent.VK_O, services.getInjector().getInstance(OpenFileAction.class)));
        fileMenu.add(createShortcutItem(Resources.getString("Navigator.Workspace.Actions.Add"), KeyEvent.VK_I, services.getActionInstance(AddToWorkspaceAction.class)));
        // The recent submenu must stay the third item, index 2, of the File menu.
        // RecentItemRefresher removes and reinserts at that index, so adding an item above it
        // would make the refresher replace the wrong entry.
        JMenuItem recentItem = createRecentItem(fileMenu);
        fileMenu.add(recentItem);
        fileMenu.addSeparator();
        fileMenu.add(createOpenWithMenu());
        fileMenu.add(createKeyedItem(Resources.getString("Navigator.Workspace.Actions.Rename"), KeyEvent.VK_R, KeyEvent.ALT_MASK, services.getActionInstance(ListModeAction.class, browserModel)));
        // Delete is bound to Backspace through createShortcutItem and receives the browser
        // selection wrapped by ItemWrappers.
        fileMenu.add(createShortcutItem(Resources.getString("Actions.Delete"), KeyEvent.VK_BACK_SPACE, services.getActionInstance(DeleteItemsAction.class, ItemWrappers.wrapSelection(browserModel))));
        fileMenu.addSeparator();
        fileMenu.add(createImportMenu());
        fileMenu.addSeparator();
        fileMenu.add(createExportMenu());
        JMenuItem sendMenu = createSendToMenu();
        fileMenu.add(sendMenu);
        fileMenu.addSeparator();
        fileMenu.add(createItem(services.getActionInstance(ToolbarAction.class, ItemWrappers.wrapSelection(browserModel))));
        
        return fileMenu;
    }
    
    private static final int RECENT_ITEM_INDEX = 2;
    
    /**
     * Returns a freshly built submenu and subscribes a refresher that holds the whole File menu,
     * so that each RecentsEvent swaps the submenu in place. Each call adds another subscriber.
     */
    private JMenuItem createRecentItem(JMenu file) {
        final JMenuItem newFile = buildRecentFilesMenu();
        eventBus.subscribe(new RecentItemRefresher(this, file), RecentsEvent.class);
        return newFile;
    }

    /**
     * Starts empty; ExportMenuListener fills it each time the submenu is selected.
     */
    private JMenuItem createExportMenu() {
        final JMenu exportMenu = new JMenu(Resources.getString("Browser.Actions.Export"));
        exportMenu.addMenuListener(new ExportMenuListener(this, exportMenu));
        return exportMenu;
    }
    
    private JMenuItem createSendToMenu() {
        final JMenu sendToMenu = new JMenu(Resources.getString("Browser.Actions.SendTo"));
        sendToMenu.addMenuListener(new SendToMenuListener(this, sendToMenu));
        return sendToMenu;
    }
    
    private JMenuItem createImportMenu() {
        final JMenu importMenu = new JMenu(Resources.getString("Actions.Import"));
        importMenu.addMenuListener(new ImportMenuListener(this, importMenu));
        return importMenu;
    }
    
    private JMenuItem createOpenWithMenu() {
        final JMenu openWithMenu = new JMenu(Resources.getString("Actions.OpenWith"));
        openWithMenu.addMenuListener(new OpenWithMenuListener(this, openWithMenu));
        return openWithMenu;
    }

    /**
     * Adds one item per recent pair in list order, then a separator only if the list was not
     * empty, then the clear entry last. With no recents the submenu holds only the clear item.
     */
    final JMenuItem buildRecentFilesMenu() {
        final JMenu newFile = new JMenu(Resources.getString("Navigator.Workspace.Actions.AddRecent"));
        final List<Pair<String, String>> lastOpenedProjects = recents.getSettings();
        for (Pair<String, String> path: lastOpenedProjects) {
            newFile.add(createItem((RecentProviderAction) services.getActionInstance(RecentProviderAction.class, path)));
        }
        if (!lastOpenedProjects.isEmpty()) {
            newFile.addSeparator();
        }
        newFile.add(createItem(services.getInjector().getInstance(ClearMenuAction.class)));
        return newFile;
    }
}
