/*
 * Developer menu action that starts the browser stability test. It prompts for a maximum number of
 * runs and records the browse model's current size as the expected size. It then hands both to a
 * background thread that repeatedly clears the index and checks the size after each run.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

class BrowserStabilityTestAction extends BaseAction {

  BrowserStabilityTestAction(final DevelSubmenu submenu, final String name) {
    super(name);
    this.submenu = submenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    submenu.logger.info("testing browser state stability");
    String r = JOptionPane.showInputDialog(EventWindows.getWindow(e), "Max #runs", "Max #runs", 3);
    // A cancelled dialog returns null and nothing starts; non-numeric input makes parseInt throw
    // before any thread is created.
    if (r == null) return;
    int runs = Integer.parseInt(r);
    BrowsePanel library = submenu.injector.getInstance(BrowserView.class).getPanel();
    // Snapshot taken before any clearing; every later indexing run is expected to reproduce
    // exactly this size.
    int initialSize = library.getBrowseModel().size3();
    Thread t = new IndexingStabilityThread(this, runs, initialSize, library);
    t.start();
  }

  final DevelSubmenu submenu;
}
