package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Layout tied to the one combo box it was built for. It also resets the size caches when
 * invalidated.
 */
class DarkComboBoxUI$DarkComboBoxLayoutManager extends BasicComboBoxUI.ComboBoxLayoutManager implements LayoutManager2 {
    final DarkComboBoxUI owner;

    private final Container container;

    DarkComboBoxUI$DarkComboBoxLayoutManager(DarkComboBoxUI ui, Container parent) {
        ui.super();

        this.owner = ui;
        this.container = parent;
    }

    @Override
    public void layoutContainer(Container parent) {
        checkContainer(parent);
        // Non-editable: the arrow button fills the area inside the combo box insets, and the
        // editor is not positioned.
        if (owner.arrowButton != null && !owner.comboBox.isEditable()) {
            Insets insets = owner.comboBox.getInsets();
            int width = owner.comboBox.getWidth();
            int height = owner.comboBox.getHeight();
            owner.arrowButton.setBounds(insets.left, insets.top, width - (insets.left + insets.right),
                    height - (insets.top + insets.bottom));
            return;
        }

        JComboBox cb = (JComboBox) parent;
        int width = cb.getWidth();
        int height = cb.getHeight();
        Insets insets = owner.getInsets();
        int buttonHeight = height;

        int buttonWidth = DpiScaler.scale(7);
        Insets arrowInsets = new Insets(
                DpiScaler.scale(Theme.INSETS_2.top) + Theme.INSETS_TOP_1.top + DpiScaler.scale(Theme.INSETS_2_8.top),
                DpiScaler.scale(Theme.INSETS_2.left) + Theme.INSETS_TOP_1.left + DpiScaler.scale(Theme.INSETS_2_8.left),
                DpiScaler.scale(Theme.INSETS_2.bottom) + Theme.INSETS_TOP_1.bottom + DpiScaler.scale(Theme.INSETS_2_8.bottom),
                DpiScaler.scale(Theme.INSETS_2.right) + Theme.INSETS_TOP_1.right + DpiScaler.scale(Theme.INSETS_2_8.right));

        // 7 scaled pixels for the arrow plus the horizontal arrow insets, where Theme.INSETS_TOP_1
        // is added unscaled. The button is right-aligned and full height, so its vertical offset
        // is 0.
        buttonWidth = arrowInsets.left + buttonWidth + arrowInsets.right;
        if (owner.arrowButton != null) {
            owner.arrowButton.setBounds(width - (insets.right + buttonWidth),
                    insets.top + (height - buttonHeight) / 2, buttonWidth, buttonHeight);
        }
        if (owner.editor != null) {
            Rectangle r = owner.rectangleForCurrentValue();
            // The editor gets 4 scaled pixels more width than rectangleForCurrentValue.
            r.width += DpiScaler.scale(4);
            owner.editor.setBounds(r);
        }
    }

    /**
     * Throws AWTError for any container other than the one given at construction.
     */
    void checkContainer(Container target) {
        if (this.container != target) {
            throw new AWTError("DarkComboBoxLayout can't be shared");
        }
    }

    /**
     * Marks both the minimum/preferred cache and the base class's private display-size flag dirty,
     * so the next size query recomputes. The private flag is only reset when reflection found it.
     */
    @Override
    public synchronized void invalidateLayout(Container containerx) {
        checkContainer(containerx);
        owner.isMinimumSizeDirty = true;

        if (DarkComboBoxUI.displaySizeDirtyField != null) {
            try {
                DarkComboBoxUI.displaySizeDirtyField.set(owner, true);
            } catch (IllegalAccessException e) {
                DarkComboBoxUI.LOG.warn("Could not access private field", e);
            }
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // Adding or removing a component invalidates the parent's layout, which must be this combo
        // box.
        invalidateLayout(comp.getParent());
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        invalidateLayout(comp.getParent());
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        invalidateLayout(comp.getParent());
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        checkContainer(target);
        return owner.comboBox.getMaximumSize();
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }
}
