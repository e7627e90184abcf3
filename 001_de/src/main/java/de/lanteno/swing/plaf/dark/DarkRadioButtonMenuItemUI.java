/*
 * Synth UI for radio button menu items. It left-aligns the item and applies Nimbus overrides,
 * built by DarkMenuItemUI.createOverrides, each time the item's style classes change. Uninstall
 * clears those overrides. Where the parent class gives a null size, the preferred size stands in
 * for the minimum and the largest int stands in for the maximum.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthRadioButtonMenuItemUI;

public class DarkRadioButtonMenuItemUI extends SynthRadioButtonMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkRadioButtonMenuItemUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);

        // 0f is left alignment, which BoxLayout uses when it positions the item.
        c.setAlignmentX(0f);

        StyleClasses.observeStyleClasses(c, this::applyNimbusOverrides);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);

        c.putClientProperty("Nimbus.Overrides", null);
    }

    /**
     * Uses the menuItem field set by the parent install, so it only works once super.installUI has
     * run.
     */
    protected void applyNimbusOverrides(Set<StyleClass> styles) {
        menuItem.putClientProperty("Nimbus.Overrides",
                DarkMenuItemUI.createOverrides(menuItem, "RadioButtonMenuItem", styles));
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension minimumSize = super.getMinimumSize(c);
        if (minimumSize == null) {
            return getPreferredSize(c);
        } else {
            return minimumSize;
        }
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension maximumSize = super.getMaximumSize(c);
        if (maximumSize == null) {
            // 0x7FFFFFFF is Integer.MAX_VALUE, so a null maximum sets no limit in either
            // direction.
            return new Dimension(0x7FFFFFFF, 0x7FFFFFFF);
        } else {
            return maximumSize;
        }
    }
}
