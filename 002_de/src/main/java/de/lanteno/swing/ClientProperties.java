package de.lanteno.swing;

/**
 * A collection of UI client properties.
 * @see javax.swing.JComponent#putClientProperty(Object, Object)
 */
public final class ClientProperties
{

    /** The button position of a tab - left or right. */
    public static final String BUTTON_POSITION_KEY = "de.lanteno.ui.buttonPosition";

    /** Used to store descriptive text used for additional tips. */
    public static final String POTENTIAL_TEXT_KEY = "de.lanteno.ui.potentialText";

    /** Used to display a placeholder in form items. */
    public static final String PLACEHOLDER_KEY = "de.lanteno.ui.placeholder";

    /** Used to display a secondary icon in form items. */
    public static final String SECONDARY_ICON_KEY = "de.lanteno.ui.secondaryIcon";

    /** 
     * Used to allow component styling.
     * */
    public static final String STYLE_CLASS_KEY = "de.lanteno.ui.styleClass";

    /**
     * Used to store the undo manager of a component.
     */
    public static final String UNDO_MANAGER_KEY = "de.lanteno.ui.undoManager";

}
