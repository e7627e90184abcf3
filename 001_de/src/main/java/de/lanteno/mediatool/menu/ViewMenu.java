/*
 * Builds the View menu with view-mode check boxes, a Focus submenu, browser previous/next and zoom
 * items, the navigator toggle and the drilldown toggle. The constructor fetches MainWindow,
 * BrowserView and Navigator from the application injector. It then creates a child container that
 * binds those same instances, and the focus and drilldown actions are obtained from that child.
 * Each createMenu call creates new actions and items, and each of those actions registers its own
 * browser listener.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Preconditions;

import de.lanteno.inject.Container2;
import de.lanteno.inject.Module2;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.MainWindow;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.FocusListAction;
import de.lanteno.mediatool.actions.FocusMetadataAction;
import de.lanteno.mediatool.actions.FocusNavigatorAction;
import de.lanteno.mediatool.actions.FocusPlayerAction;
import de.lanteno.mediatool.actions.FocusSubclipsAction;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.actions.DrilldownAction;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.NamedCheckBoxMenuItem;

import javax.swing.JMenu;

public class ViewMenu extends MenuContributor {
    private final MainWindow navigator;
    private final BrowserView browser;
    /**
     * Navigator instance taken from the injector and bound into the child container.
     */
    private final Navigator playerService;
    /**
     * Child container that creates the focus and drilldown actions.
     */
    private final Container2 actions;

    public ViewMenu(SwingApplication container) {
        this.navigator = container.getInjector().getInstance(MainWindow.class);
        this.browser = container.getInjector().getInstance(BrowserView.class);
        this.playerService = container.getInjector().getInstance(Navigator.class);
        
        // These checks make construction fail if the injector yields null for any of the three,
        // instead of failing later in createMenu.
        Preconditions.checkNotNull(navigator);
        Preconditions.checkNotNull(browser);
        Preconditions.checkNotNull(playerService);
        
        // Each binding's supplier returns the instance fetched above, so anything built by the
        // child that depends on these three types gets the same objects this menu uses.
        this.actions = container.getInjector().createChild(new Module2[] {
                b -> {
                    b.bind(MainWindow.class, () -> navigator);
                    b.bind(BrowserView.class, () -> browser);
                    b.bind(Navigator.class, () -> playerService);
                }});
    }

    @Override
    public JMenu createMenu() {
        final JMenu menu = MenuFactory.createMenu(Resources.getText("Menus.View"));
        // There is one check box per mode, and each ViewModeAction updates its own selected state
        // through a listener, so the checked item follows the browser's current mode.
        menu.add(new NamedCheckBoxMenuItem("ViewModeGrid", 
                new ViewModeAction(browser, ViewMode.GRID)));
        menu.add(new NamedCheckBoxMenuItem("ViewModeList", 
                new ViewModeAction(browser, ViewMode.LIST)));
        menu.add(new NamedCheckBoxMenuItem("ViewModeDetail", 
                new ViewModeAction(browser, ViewMode.DETAIL)));
        
        menu.addSeparator();
        
        final JMenu focusMenu = MenuFactory.createMenu(
                Resources.getText("View.Actions.Focus"));
        
        // Taken from the child container so these actions receive the three bound instances.
        focusMenu.add(new LocalizedMenuItem("FocusNavigator", actions
                .getInstance(FocusNavigatorAction.class)));
        
        focusMenu.add(new LocalizedMenuItem("FocusList", actions
                .getInstance(FocusListAction.class)));
        focusMenu.add(new LocalizedMenuItem("FocusPlayer", actions
                .getInstance(FocusPlayerAction.class)));
        
        focusMenu.add(new LocalizedMenuItem("FocusMetadata", actions
                .getInstance(FocusMetadataAction.class)));
        
        focusMenu.add(new LocalizedMenuItem("FocusSubclips", actions
                .getInstance(FocusSubclipsAction.class)));
        
        menu.add(focusMenu);
        
        menu.addSeparator();
        
        // The flag passed is false for previous and true for next.
        menu.add(new LocalizedMenuItem("BrowserPrevious", new BrowserNavigationAction(browser, false)));
        menu.add(new LocalizedMenuItem("BrowserNext", new BrowserNavigationAction(browser, true)));
        
        menu.addSeparator();
        
        // The flag passed is true to zoom in and false to zoom out.
        menu.add(new LocalizedMenuItem("BrowserZoomIn", new BrowserZoomAction(browser, true)));
        menu.add(new LocalizedMenuItem("BrowserZoomOut", new BrowserZoomAction(browser, false)));

        menu.addSeparator();
        
        menu.add(new LocalizedMenuItem("NavigatorToggle", new NavigatorToggleAction(navigator)));
        
        menu.addSeparator();
        
        // A check box item is used so the drilldown action's selected state is shown.
        menu.add(new NamedCheckBoxMenuItem("ToggleDrilldown", 
                actions.getInstance(DrilldownAction.class)));
        
        return menu;
    }
}
