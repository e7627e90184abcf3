package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthCheckBoxMenuItemUI;

/**
 * Check box menu item UI based on Synth/Nimbus. The look is tweaked through the {@code "Nimbus.Overrides"} client property,
 * depending on the style classes of the component.
 */
public class DarkCheckBoxMenuItemUI extends SynthCheckBoxMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkCheckBoxMenuItemUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Aligns the item on its left edge (0f) in layouts that honour alignmentX.
        c.setAlignmentX(0f);
        // applyOverrides is registered as the callback for style class changes, so the Nimbus
        // overrides are rebuilt from the component's current style classes.
        StyleClasses.observeStyleClasses(c, this::applyOverrides);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // Removes the overrides written by applyOverrides, so they do not stay on the component
        // once this UI is removed.
        c.putClientProperty("Nimbus.Overrides", null);
    }

    protected void applyOverrides(Set<StyleClass> styles) {
        menuItem.putClientProperty("Nimbus.Overrides", DarkMenuItemUI.createOverrides(menuItem, "CheckBoxMenuItem", styles));
    }

    /**
     * Falls back to the preferred size when the Synth UI yields no minimum size.
     */
    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension result = super.getMinimumSize(c);
        if (result == null) {
            result = getPreferredSize(c);
        }
        return result;
    }

    /**
     * Falls back to an unbounded size when the Synth UI yields no maximum size.
     */
    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension result = super.getMaximumSize(c);
        if (result == null) {
            // Integer.MAX_VALUE in both directions puts no upper limit on the size.
            result = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return result;
    }
}
