/*
 * Applies one LUT option to the LutController for this action's LUT type.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.mediatool.lut.LutOptionAction;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class LutAction extends LutOptionAction {
    private final LutController lutAdapter;

    LutAction(LutCategory category, LutItem item, LutOption option, LutController lutAdapter) {
        super(category, item, option);

        this.lutAdapter = lutAdapter;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When the source is a toggle button or a checkable menu item and it is now deselected,
        // the LUT is cleared with LutOption.none(). Any other source, or a selected toggle,
        // applies this action's option.
        boolean isToggle = e.getSource() instanceof JToggleButton || e.getSource() instanceof JCheckBoxMenuItem || e.getSource() instanceof JRadioButtonMenuItem;

        if (isToggle && !isSelected()) {
            lutAdapter.setLut(getLutType(), LutOption.none());
        } else {
            lutAdapter.setLut(getLutType(), getOption());
        }
    }
}
