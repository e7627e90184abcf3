/*
 * Runs a developer test of how stable the browser's state is. It asks for a maximum number of runs
 * and records the browse panel's current item count as the expected size. It then hands both to a
 * background StabilityTestThread.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class BrowserStabilityTestAction extends BaseAction {

    final DevelSubmenu submenu;

    BrowserStabilityTestAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        submenu.logger.info("testing browser state stability");

        String s = OptionDialog.showInputTitled(EventWindows.getWindow(event), "Max #runs", "Max #runs", 3);
        // The dialog returns null on cancel, and then no test starts. Text that is not a number
        // makes parseInt throw NumberFormatException.
        if (s == null) return;

        int maxRuns = Integer.parseInt(s);
        final BrowsePanel browsePanel = submenu.components.get(LibraryModel.class).getBrowsePanel();
        final int expectedSize = browsePanel.getItemModel().getItemCount();

        new StabilityTestThread(this, maxRuns, expectedSize, browsePanel).start();
    }

}
