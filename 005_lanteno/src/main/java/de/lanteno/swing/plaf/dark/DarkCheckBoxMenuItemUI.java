/*
 * Check-box menu-item delegate that turns the item's style classes into Nimbus per-component
 * overrides built by DarkMenuItemUI. It also supplies sizes when the Synth superclass returns
 * none.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;

import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthCheckBoxMenuItemUI;

public class DarkCheckBoxMenuItemUI extends SynthCheckBoxMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkCheckBoxMenuItemUI();
    }

    @Override
    public void installUI(final JComponent c) {
        super.installUI(c);
        
        // An alignment of 0 puts the item at the left edge in layouts that honour alignmentX.
        menuItem.setAlignmentX(0);
        
        StyleClassUtils.onStyleClassChange(c, this::applyStates);
    }
    
    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // The overrides are cleared after the superclass uninstall, so the component keeps no
        // styling from this delegate.
        c.putClientProperty("Nimbus.Overrides", null);
    }

    protected void applyStates(Set<StyleClass> styles) {
        menuItem.putClientProperty("Nimbus.Overrides", DarkMenuItemUI.createNimbusOverrides(menuItem, "CheckBoxMenuItem", styles));
    }
    
    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension d = super.getMinimumSize(c);
        // A null minimum falls back to the preferred size; a null maximum below becomes unbounded
        // in both directions.
        if (d == null) {
            return getPreferredSize(c);
        } else {
            return d;
        }
    }
    
    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension d = super.getMaximumSize(c);
        if (d == null) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            return d;
        }
    }
    
}
