/*
 * Builds the Window menu with minimize, minimize-all and zoom items, followed by a separator and
 * bring-all-to-front. The four actions are created once per WindowMenu and receive this instance,
 * so every menu built by createMenu wraps new items around the same action objects.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;

import javax.swing.Action;
import javax.swing.JMenu;

public class WindowMenu extends MenuContributor {
    
    /**
     * Shared by every menu this instance builds, so enabled state and label changes show in all of
     * them.
     */
    private Action minimizeAllAction = new MinimizeAllAction(this, 
            Resources.getText("Window.Actions.MinimizeAll"));
    private Action bringAllToFrontAction = new BringAllToFrontAction(this, 
            Resources.getText("Window.Actions.BringAllToFront"));
    private Action minimizeAction = new MinimizeWindowAction(this, 
            Resources.getText("Window.Actions.Minimize"));
    private Action zoomAction = new ZoomWindowAction(this, 
            Resources.getText("Window.Actions.Zoom"));
    
    @Override
    public JMenu createMenu() {
        final JMenu m = MenuFactory.createMenu(Resources.getText("Menus.Window"));
    
        m.add(new LocalizedMenuItem("WindowMinimize", minimizeAction));
        m.add(new LocalizedMenuItem("WindowMinimizeAll", minimizeAllAction));
        m.add(new LocalizedMenuItem("WindowZoom", zoomAction));
        
        m.addSeparator();
        
        m.add(new LocalizedMenuItem("WindowBringAllToFront", bringAllToFrontAction));
        
        return m;
    }

}
