/*
 * A JDialog owned by a Dialog that holds the OptionDialog it displays. Its preferred size waits
 * briefly for a positive height.
 */
package de.lanteno.swing.dialog;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JDialog;

class DialogOwnedDialog extends JDialog {
    
    final OptionDialog  owner;
    
    DialogOwnedDialog(OptionDialog owner, Dialog parentDialog, String title, boolean modal) {
        super(parentDialog, title, modal);
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        int initSafeguard = 10;
        // Pre-decrementing from 10 allows at most nine 1 ms sleeps. The size is then computed
        // whether or not the height became positive.
        while (getHeight() <= 0 && --initSafeguard > 0) {
            try {
                OptionDialog.LOG.debug("Waiting for height to be initialized " + initSafeguard);
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }
        return super.getPreferredSize();
    }
}
