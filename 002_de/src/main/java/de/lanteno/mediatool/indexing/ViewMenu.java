/*
 * Builds the View menu: check items for list, grid and detail view, previous and next, zoom in and
 * zoom out, and a navigator toggle. The BrowseView and MainWindow are fetched from the application
 * at construction and shared through package-private fields with the action classes. Those actions
 * read the view mode and thumbnail size when they run or are asked whether they are enabled. Each
 * view-mode check item registers a state listener on the BrowseView, so its tick follows mode
 * changes made elsewhere.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.MainWindow;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends MenuBuilder  {
    
    
    /**
     * Read by the previous, next and zoom actions; the constructor rejects a null value.
     */
    final BrowseView viewState;
    /**
     * Bus on which the zoom actions publish item-size changes.
     */
    final EventBus eventBus;
    MainWindow navigation;
    
    public ViewMenu(SwingApplication app, EventBus viewUpdateEventBus) {
        this.eventBus = viewUpdateEventBus;
        this.viewState = app.getInjector().getInstance(BrowseView.class);
        this.navigation = app.getInstance(MainWindow.class);
        // Both lookups are checked at once, so a missing instance throws NullPointerException
        // while the menu is being set up rather than later inside an action.
        Preconditions.checkNotNull(viewState);
        Preconditions.checkNotNull(navigation);
    }
    
    @Override
    public JMenu buildMenu() {
        
        JMenu viewMenu = createMenu(Resources.getString("Menus.View"));
        final JMenuItem asList = createViewModeItem(ViewMode.LIST, Resources.getString("View.Actions.ToggleViewMode.AsList"), KeyEvent.VK_1);
        final JMenuItem asGrid = createViewModeItem(ViewMode.GRID, Resources.getString("View.Actions.ToggleViewMode.AsGrid"), KeyEvent.VK_2);
        final JMenuItem asDetail = createViewModeItem(ViewMode.DETAIL, Resources.getString("View.Actions.ToggleViewMode.AsDetail"), KeyEvent.VK_3);
        viewMenu.add(asList);
        viewMenu.add(asGrid);
        viewMenu.add(asDetail);
        viewMenu.addSeparator();
        viewMenu.add(createPreviousItem());
        viewMenu.add(createNextItem());
        viewMenu.addSeparator();
        viewMenu.add(createZoomInItem());
        viewMenu.add(createZoomOutItem());
        viewMenu.addSeparator();
        viewMenu.add(createNavigatorItem());
        return viewMenu;
    }


    private JMenuItem createPreviousItem() {
        return createShortcutItem(Resources.getString("Actions.Previous"), KeyEvent.VK_LEFT, new PreviousAction(this));
    }
    
    private JMenuItem createNextItem() {
        return createShortcutItem(Resources.getString("Actions.Next"), KeyEvent.VK_RIGHT, new NextAction(this));
    }
    
    @SuppressWarnings("serial")
    private JMenuItem createNavigatorItem() {
        final JMenuItem toggleNavigation = new JMenuItem();
        // The shortcut is N with the platform's menu shortcut modifier, which is Command on macOS
        // and Ctrl on most other systems.
        toggleNavigation.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        toggleNavigation.addActionListener(new NavigatorToggleAction(this, toggleNavigation, Resources.getString("Navigator")));
        return toggleNavigation;
    }
    
    private JMenuItem createZoomInItem() {
        return createNamedItem(Resources.getString("Browser.Grid.Actions.ZoomIn"), new ZoomInAction(this));
    }
    
    private JMenuItem createZoomOutItem() {
        return createNamedItem(Resources.getString("Browser.Grid.Actions.ZoomOut"), new ZoomOutAction(this));
    }

    @SuppressWarnings("serial")
    private JMenuItem createViewModeItem(final ViewMode checkstate, String name, int vkKeyCode) {
        AbstractAction action = new SelectItemAction(this, checkstate);
        final JCheckBoxMenuItem state = createCheckKeyedItem(name, vkKeyCode, KeyEvent.ALT_MASK, action);
        state.setSelected(viewState.getViewMode() == checkstate);
        action.setEnabled(true);
        viewState.addStateListener(new CheckedStateListener(this, state, checkstate));
        return state;
    }
}
