package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.synth.SynthMenuItemUI;

/**
 * Menu item UI that adjusts its content margins to the component's style classes.
 *
 */
public class DarkMenuItemUI extends SynthMenuItemUI {

    public static final Insets defaultMargins = new InsetsUIResource(1, 12, 2, 13);

    public static final Insets indent1Margins = new InsetsUIResource(1, 20, 2, 13);

    public static final Insets indent2Margins = new InsetsUIResource(1, 28, 2, 13);

    /**
     * Returns the component's Nimbus overrides with content margins matching its indent style class.
     * 
     * @param component  must not be null
     * @param id must not be null
     * @param styleClasses must not be null
     * @return the overrides, never null
     */
    public static UIDefaults createOverrides(JComponent component, String id, Set<StyleClass> styleClasses) {
        // Copies the component's existing override entries into a new table, so other override
        // entries are kept and only contentMargins is replaced, and storing the new table fires a
        // property change. A new table starts with capacity 5 and load factor 0.75.
        UIDefaults existing = (UIDefaults) component.getClientProperty("Nimbus.Overrides");
        UIDefaults overrides = new UIDefaults(5, 3f / 4f);
        if (existing != null) {
            overrides.putAll(existing);
        }

        // If both indent classes are present, INDENT_1 wins. The left margin grows in 8 pixel
        // steps: 12, 20, 28.
        if (styleClasses.contains(StyleClass.INDENT_1)) {
            overrides.put(id + ".contentMargins", indent1Margins);
        } else if (styleClasses.contains(StyleClass.INDENT_2)) {
            overrides.put(id + ".contentMargins", indent2Margins);
        } else {
            overrides.put(id + ".contentMargins", defaultMargins);
        }

        return overrides;
    }

    public static ComponentUI createUI(JComponent c) {
        return new DarkMenuItemUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Style class changes are routed to updateOverrides, which replaces the Nimbus.Overrides
        // client property.
        StyleClasses.observeStyleClasses(c, this::updateOverrides);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // Clears the whole override table, including entries not put by this class.
        c.putClientProperty("Nimbus.Overrides", null);
    }

    protected void updateOverrides(Set<StyleClass> styleClasses) {
        menuItem.putClientProperty("Nimbus.Overrides", createOverrides(menuItem, "MenuItem", styleClasses));
    }

    /**
     * 
     * {@inheritDoc} 
     */ 
    @Override 
    public Dimension getMinimumSize(JComponent c) { 
        Dimension size = super.getMinimumSize(c); 
        if (size == null) { 
            // Falls back to the preferred size when the superclass gives no minimum.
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
            // Without a maximum from the superclass, the item may grow without bound.
            size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return size;
    }

}
