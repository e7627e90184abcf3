package de.lanteno.mediatool.export2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXList;

class VariableDoubleClickListener extends MouseAdapter {

    final JXList list;
    final SelectVariablesDialog dialog;

    VariableDoubleClickListener(SelectVariablesDialog dialog, JXList list) {
        this.dialog = dialog;
        this.list = list;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a left-button double-click accepts. The clicks before it have already selected the
        // item, so confirming returns that variable.
        if (e.getClickCount() == 2 &&  SwingUtilities.isLeftMouseButton(e)) {
            dialog.log.debug("doubleclicked {}", list.getSelectedValue());
            dialog.confirm();
        }
    }
}
