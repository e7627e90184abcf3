/*
 * Menu delegate that left-aligns the menu and keeps its Nimbus overrides in step with its style
 * classes. installUI registers updateOverrides as an observer, and each change rebuilds
 * "Nimbus.Overrides" through DarkMenuItemUI.createOverrides with the "Menu" key prefix.
 * uninstallUI clears that client property. Size queries fall back to the preferred size or to an
 * unbounded maximum when the superclass returns null.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthMenuUI;

/**
 * Menu UI that adjusts its content margins to the component's style classes.
 *
 */
public class DarkMenuUI extends SynthMenuUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkMenuUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The observer callback uses the inherited menuItem field, so it relies on super.installUI
        // having already set that field.
        StyleClasses.observeStyleClasses(c, this::updateOverrides);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.putClientProperty("Nimbus.Overrides", null);
    }

    protected void updateOverrides(Set<StyleClass> styleClasses) {
        menuItem.putClientProperty("Nimbus.Overrides", DarkMenuItemUI.createOverrides(menuItem, "Menu", styleClasses));
    }

    /**
     * 
     * {@inheritDoc} 
     */ 
    @Override 
    public Dimension getMinimumSize(JComponent c) { 
        Dimension size = super.getMinimumSize(c); 
        if (size == null) { 
            return getPreferredSize(c); 
        } else { 
            return size; 
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension size = super.getMaximumSize(c);
        if (size == null) {
            // With no size from the superclass, the maximum is Integer.MAX_VALUE in both
            // directions, so layouts may stretch the menu freely.
            size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return size;
    }

}
