package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.PropertyBinding;
import de.lanteno.swing.StyleClassUtils;

/**
 * Re-applies the style classes to the arrow button when the style-class property changes. Does
 * nothing unless the button is a DarkComboBoxButton.
 */
class DarkComboBoxUI$8 extends PropertyBinding<DarkComboBoxUI> {
    DarkComboBoxUI$8(String propertyName) {
        super(propertyName);
    }

    @Override
    public void propertyChanged(DarkComboBoxUI ui, Object value) {
        if (ui.arrowButton != null && ui.arrowButton instanceof DarkComboBoxButton) {
            ((DarkComboBoxButton) ui.arrowButton).applyStates(StyleClassUtils.getStyleClasses(ui.comboBox));
            if (ui.comboBox != null) {
                ui.comboBox.repaint();
            }
        }
    }
}
