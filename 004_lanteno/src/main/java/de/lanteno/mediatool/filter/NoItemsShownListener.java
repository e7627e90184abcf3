/*
 * Reacts to the no-item pane being shown by starting a Swing timer that reveals the pane's
 * placeholder label after a delay.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

class NoItemsShownListener extends ComponentAdapter {

    final BrowserViewImpl detailPanel;

    NoItemsShownListener(BrowserViewImpl detailPanel) {
        this.detailPanel = detailPanel;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // A new timer with a 500 ms delay is created on each show and is not stored.
        Timer t = new Timer(500, new ShowNoItemLabelAction(this));
        t.start();
    }

}
