/*
 * Builds the Help menu with one entry. Its label is a resource format string filled with the
 * application's title, and the entry opens help through OpenHelpAction.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.BaseSwingApplication;

import javax.swing.JMenu;

public class HelpMenu extends MenuBuilder {

    private final BaseSwingApplication services;
    
    public HelpMenu(BaseSwingApplication services) {
        this.services = services;
    }
    
    @Override
    public JMenu buildMenu() {
        
        JMenu helpMenu = createMenu(Resources.getString("Menus.Help"));
        helpMenu.add(createNamedItem(String.format(Resources.getString("HelpMenuEntry"), services.title()), new OpenHelpAction()));
        return helpMenu;
    }
}
