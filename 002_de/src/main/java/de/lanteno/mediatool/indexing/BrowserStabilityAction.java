/*
 * Development action that asks for a maximum run count, then starts an IndexingRunThread with that
 * count, the number of items in the browse view's source and the browser itself, so the test runs
 * on its own thread rather than in the click handler.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.EventWindows;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.Browser;
import de.lanteno.swing.WindowUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class BrowserStabilityAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    BrowserStabilityAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.logger.info("testing browser state stability");

        final String value = JOptionPane.showInputDialog(
            EventWindows.windowFor(event),
            "Max #runs",
            "Max #runs",
            3);

        // A null value means the dialog was cancelled, so no thread is started.
        if (value == null) {
            return;
        }

        // The entry must be a plain integer for parseInt to accept it.
        final int maxRuns = Integer.parseInt(value);
        final Browser browser = owner.registry.getPanel(BrowseView.class).getBrowser();
        final int max = browser.getSource().count();

        IndexingRunThread runThread = new IndexingRunThread(this, maxRuns, max, browser);
        runThread.start();
    }
}
