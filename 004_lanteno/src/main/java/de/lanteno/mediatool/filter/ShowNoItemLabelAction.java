/*
 * Timer action that makes the browser view's no-item label visible, reached through the listener
 * that created it.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowNoItemLabelAction implements ActionListener {

    final NoItemsShownListener listener;

    ShowNoItemLabelAction(NoItemsShownListener listener) {
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs on the event dispatch thread, since Swing timers fire there.
        listener.detailPanel.noItemsLabel.setVisible(true);
    }

};
