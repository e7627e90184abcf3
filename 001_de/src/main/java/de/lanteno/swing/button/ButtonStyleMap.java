/*
 * Maps button states to appearances and picks one for a button's current model state. Only NORMAL
 * is required and is given to the constructor; withStyle adds the others. resolveStyle reads the
 * ButtonModel flags in a fixed priority to choose a ButtonState. getStyle then walks a fallback
 * chain for that state that ends at NORMAL, so a map with few entries still yields an appearance
 * for every state.
 */
package de.lanteno.swing.button;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;

public class ButtonStyleMap {

    /**
     * Public and mutable: entries put here directly bypass withStyle but are still used by
     * getStyle.
     */
    public final Map<ButtonState, ButtonAppearance> styles = new HashMap<>();

    public ButtonStyleMap(ButtonAppearance normal) {
        withStyle(ButtonState.NORMAL, normal);
    }

    /**
     * Replaces any appearance already stored for the state, including NORMAL, and returns this for
     * chaining.
     */
    public ButtonStyleMap withStyle(ButtonState state, ButtonAppearance appearance) {
        styles.put(state, appearance);
        return this;
    }

    /**
     * Disabled wins over everything. Under rollover, selected is checked before armed, pressed and
     * default, so a selected button under the mouse resolves to ROLLOVER_SELECTED even while
     * armed. Without rollover, armed and pressed come before selected and default.
     */
    public ButtonAppearance resolveStyle(AbstractButton button) {
        ButtonModel model = button.getModel();
        if (!model.isEnabled()) {
            return getStyle(model.isSelected() ? ButtonState.DISABLED_SELECTED : ButtonState.DISABLED);
        } else {
            if (model.isRollover()) {
                if (model.isSelected())
                    return getStyle(ButtonState.ROLLOVER_SELECTED);
                if (model.isArmed())
                    return getStyle(ButtonState.ROLLOVER_ARMED);
                if (model.isPressed())
                    return getStyle(ButtonState.ROLLOVER_PRESSED);
                if (isDefaultButton(button))
                    return getStyle(ButtonState.ROLLOVER_DEFAULT);
                return getStyle(ButtonState.ROLLOVER);
            } else {
                if (model.isArmed())
                    return getStyle(ButtonState.ARMED);
                if (model.isPressed())
                    return getStyle(ButtonState.PRESSED);
                if (model.isSelected()) {
                    if (model.isEnabled()) {
                        return getStyle(ButtonState.SELECTED);
                    } else {
                        return getStyle(ButtonState.DISABLED_SELECTED);
                    }
                }
                if (isDefaultButton(button))
                    return getStyle(ButtonState.DEFAULT);
                return getStyle(ButtonState.NORMAL);
            }
        }
    }

    /**
     * Only JButton has a default-button notion, so any other AbstractButton counts as not default.
     */
    public boolean isDefaultButton(AbstractButton button) {
        if (button instanceof JButton)
            return ((JButton)button).isDefaultButton();
        else return false;
    }

    public ButtonAppearance getStyle(ButtonState state) {
        // With only one entry stored, the NORMAL appearance is used for every state, and the
        // chains below are skipped.
        if (state == ButtonState.NORMAL || styles.size() == 1) {
            return styles.get(ButtonState.NORMAL);
        } else {
            // Each branch tries the specific state first and then more general related states. A
            // null result, whether the entry is missing or stored as null, moves on to the next
            // candidate.
            ButtonAppearance appearance = null;
            if (state == ButtonState.ROLLOVER) {
                appearance = styles.get(ButtonState.ROLLOVER);
            } else if (state == ButtonState.ARMED) {
                appearance = styles.get(ButtonState.ARMED);
            } else if (state == ButtonState.PRESSED) {
                appearance = styles.get(ButtonState.PRESSED);
            } else if (state == ButtonState.SELECTED) {
                appearance = styles.get(ButtonState.SELECTED);
            } else if (state == ButtonState.DEFAULT) {
                // DEFAULT: Check if DEFAULT style is defined, otherwise fallback to SELECTED
                appearance = styles.get(ButtonState.DEFAULT);
                if (appearance == null)
                    appearance = styles.get(ButtonState.SELECTED);
            } else if (state == ButtonState.ROLLOVER_ARMED) {
                appearance = styles.get(ButtonState.ROLLOVER_ARMED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ARMED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ROLLOVER);
            } else if (state == ButtonState.ROLLOVER_PRESSED) {
                appearance = styles.get(ButtonState.ROLLOVER_PRESSED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.PRESSED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ROLLOVER);
            } else if (state == ButtonState.ROLLOVER_SELECTED) {
                appearance = styles.get(ButtonState.ROLLOVER_SELECTED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ROLLOVER);
                if (appearance == null)
                    appearance = styles.get(ButtonState.SELECTED);
            } else if (state == ButtonState.ROLLOVER_DEFAULT) {
                // With only NORMAL, SELECTED and ROLLOVER stored, ROLLOVER_DEFAULT finds neither
                // its own entry nor ROLLOVER_SELECTED, so it takes ROLLOVER.
                appearance = styles.get(ButtonState.ROLLOVER_DEFAULT);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ROLLOVER_SELECTED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.ROLLOVER);
                if (appearance == null)
                    appearance = styles.get(ButtonState.SELECTED);
            } else if (state == ButtonState.DISABLED) {
                appearance = styles.get(ButtonState.DISABLED);
            } else if (state == ButtonState.DISABLED_SELECTED) {
                appearance = styles.get(ButtonState.DISABLED_SELECTED);
                if (appearance == null)
                    appearance = styles.get(ButtonState.DISABLED);
            }
            // This is also reached by any state without a branch above, since appearance stays
            // null.
            if (appearance == null) // fallback if no specific appearance is available
                appearance = styles.get(ButtonState.NORMAL);
            return appearance;
        }
    }

}
