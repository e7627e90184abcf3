package de.lanteno.swing.plaf.dark;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * While the popup is open, a newly selected item makes its row blink in the list.
 */
class DarkComboBoxUI$20 implements ItemListener {
    final DarkComboBoxUI owner;

    long lastPopupTime;

    DarkComboBoxUI$20(DarkComboBoxUI ui) {
        super();

        this.owner = ui;

        lastPopupTime = 0;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED || !owner.popup.isVisible()) {
            return;
        }
        final long now = System.currentTimeMillis();

        // At most one blink per second. Selections within 1000 ms of the last blink are ignored.
        if ((now - 1000) < lastPopupTime) {
            return;
        }

        lastPopupTime = now;

        final JList list = owner.popup.getList();
        final Object ui = list.getUI();

        // Only lists using DarkXListUI can highlight a cell. A missing model or a selected index
        // of -1 does nothing.
        if (ui instanceof DarkXListUI) {
            final DarkXListUI listUI = (DarkXListUI) ui;
            final int selectedIndex = owner.comboBox.getSelectedIndex();
            final ListModel dataModel = list.getModel();

            if (dataModel != null && selectedIndex >= 0) {
                final Object selectedValue = dataModel.getElementAt(selectedIndex);

                DarkUtils.blink((b) -> listUI.setCellHighlighted(selectedValue, selectedIndex, b));
            }
        }
    }
}
