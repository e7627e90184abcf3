/*
 * Maps button states to LayeredPaint painters and picks one for a button's current model.
 * painterFor turns the model flags into a ButtonState. resolvePainter then walks a fallback chain
 * for a state without its own painter, ending at the NORMAL painter that the constructor adds.
 */
package de.lanteno.swing.button;

import static de.lanteno.swing.button.ButtonState.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;

public class ButtonStyle {
	
	/**
	 * Public and mutable; withPainter overwrites any earlier entry for the same state.
	 */
	public final Map<ButtonState, LayeredPaint> painters = new HashMap<>();
	
	public ButtonStyle(LayeredPaint normal) {
		withPainter(ButtonState.NORMAL, normal);
	}

	public ButtonStyle withPainter(ButtonState state, LayeredPaint painter) {
		painters.put(state, painter);
		return this;
	}
	
	public LayeredPaint painterFor(AbstractButton button) {
		ButtonModel model = button.getModel();
		// Checks run in priority order: disabled comes first, then rollover, where selected beats
		// armed, pressed and default; without rollover, armed beats pressed, selected and default.
		if (!model.isEnabled()) {
			return resolvePainter(model.isSelected() ? DISABLED_SELECTED : DISABLED);
		}
		if (model.isRollover()) {
			if (model.isSelected()) {
				return resolvePainter(ROLLOVER_SELECTED);
			}
			if (model.isArmed()) {
				return resolvePainter(ROLLOVER_ARMED);
			}
			if (model.isPressed()) {
				return resolvePainter(ROLLOVER_PRESSED);
			}
			if (isDefault(button)) {
				return resolvePainter(ROLLOVER_DEFAULT);
			}
			return resolvePainter(ROLLOVER);
		}
		
		if (model.isArmed()) {
			return resolvePainter(ARMED);
		}
		if (model.isPressed()) {
			return resolvePainter(PRESSED);
		}
		
		if (model.isSelected()) {
			return resolvePainter(SELECTED);
		}
		
		if (isDefault(button)) {
			return resolvePainter(DEFAULT);
		}
		
		return resolvePainter(NORMAL);
	}

	public boolean isDefault(AbstractButton button) {
		if (button instanceof JButton) {
			return ((JButton) button).isDefaultButton();
		}
		return false;
	}
	
	public LayeredPaint resolvePainter(ButtonState type) {
		// With only the NORMAL entry no other state can match, so the chain is skipped.
		if (type == NORMAL || painters.size() == 1) {
			return painters.get(NORMAL);
		}
		
		LayeredPaint result = null;
		if (type == ROLLOVER) {
			result = painters.get(ROLLOVER);
		} else if (type == ARMED) {
			result = painters.get(ARMED);
		} else if (type == PRESSED) {
			result = painters.get(PRESSED);
		} else if (type == SELECTED) {
			result = painters.get(SELECTED);
		} else if (type == DEFAULT) {
			result = painters.get(DEFAULT);
			if (result == null) {
				result = painters.get(SELECTED);
			}
		} else if (type == ROLLOVER_ARMED) {
			result = painters.get(ROLLOVER_ARMED);
			if (result == null) {
				result = painters.get(ARMED);
			}
			if (result == null) {
				result = painters.get(ROLLOVER);
			}
			
		} else if (type == ROLLOVER_PRESSED) {
			result = painters.get(ROLLOVER_PRESSED);
			if (result == null) {
				result = painters.get(PRESSED);
			}
			if (result == null) {
				result = painters.get(ROLLOVER);
			}
			
		} else if (type == ROLLOVER_SELECTED) {
			// Hover wins over selection here, e.g. a style with only NORMAL, ROLLOVER and SELECTED
			// paints a hovered selected button with ROLLOVER.
			result = painters.get(ROLLOVER_SELECTED);
			if (result == null) {
				result = painters.get(ROLLOVER);
			}
			if (result == null) {
				result = painters.get(SELECTED);
			}
			
		} else if (type == ROLLOVER_DEFAULT) {
			// Falls back to the hovered selected look, then to plain hover, then to SELECTED, in
			// the same way that DEFAULT falls back to SELECTED.
			result = painters.get(ROLLOVER_DEFAULT);
			if (result == null) {
				result = painters.get(ROLLOVER_SELECTED);
			}
			if (result == null) {
				result = painters.get(ROLLOVER);
			}
			if (result == null) {
				result = painters.get(SELECTED);
			}
		} else if (type == DISABLED) {
			result = painters.get(DISABLED);
		} else if (type == DISABLED_SELECTED) {
			result = painters.get(DISABLED_SELECTED);
			if (result == null) {
				result = painters.get(DISABLED);
			}
		}
		
		// Any state with no painter along its chain, e.g. PRESSED in a style without one, ends
		// with NORMAL.
		if (result == null) { // fallback
			result = painters.get(NORMAL);
		}
		return result;
	}
}
