/*
 * List cell renderer for ZoomLevel values that expands the FIT entry, when drawn as the combo
 * box's current value, into a label with a percentage.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlayerControls;
import de.lanteno.mediatool.Resources;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class FitSizeCellRenderer extends DefaultListCellRenderer {
    final PlayerControls player;
    final PlayerToolbar owner;

    FitSizeCellRenderer(PlayerToolbar owner0, PlayerControls player) {
        owner = owner0;
        this.player = player;
    }

    @Override
    public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        ZoomLevel l = (ZoomLevel)value;
        // Index -1 is the slot Swing uses for a combo box's current-value display, so rows in the
        // open list show the plain entry. With a brightness of 0.754 the text becomes the Fit
        // label followed by ": 75%".
        if (ZoomLevel.FIT.equals(l) && index == -1) {
            StringBuilder b = new StringBuilder(Resources.getString("Player.SizeControl.Fit"));
            b.append(": ");
            b.append(Math.round(player.getBrightness() * 100f));
            b.append("%");
            value = b.toString();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
