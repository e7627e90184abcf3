/*
 * String keys for Swing client properties, all namespaced under one common prefix so they do not
 * clash with keys set elsewhere on the same components. The class holds only constants, and
 * nothing in it reads or sets the properties.
 */
package de.lanteno.swing;

/**
 * Client property key constants.
 * 
 */
public final class UiPropertyKeys
{
	// property names
	public static final String ACTION_REGISTRATION = "de.lanteno.ui.actionRegistration";

	public static final String BUTTON_POSITION = "de.lanteno.ui.buttonPosition";

	public static final String COMBO_BOX_LABEL_FUNCTION = "de.lanteno.ui.comboBoxLabelFunction";

	public static final String COMBO_BOX_SEPARATOR_PREDICATE = "de.lanteno.ui.comboBoxSeparatorPredicate";

	public static final String CONTEXT_MENU_MARKER = "de.lanteno.ui.contextMenuMarker";

	public static final String DIVIDER_OFFSET_BEFORE = "de.lanteno.ui.dividerOffsetBefore";

	public static final String HAS_TEXT = "de.lanteno.ui.hasText";

	public static final String PLACEHOLDER = "de.lanteno.ui.placeholder";

	public static final String POTENTIAL_TEXT = "de.lanteno.ui.potentialText";

	public static final String SECONDARY_ICON = "de.lanteno.ui.secondaryIcon";

	public static final String STYLE_CLASS = "de.lanteno.ui.styleClass";

	public static final String UNDO_MANAGER = "de.lanteno.ui.undoManager";

	public static final String DND_ARMED_PATH = "de.lanteno.ui.dndArmedPath";
}
