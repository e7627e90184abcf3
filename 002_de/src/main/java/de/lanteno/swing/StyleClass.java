package de.lanteno.swing;

/**
 * The {@link StyleClass} enum is used by UI components to signal component styles to the look and feel
 * delegates. The {@code StyleClass} is stored as client property of the component under the style class key
 * {@link ClientProperties#STYLE_CLASS_KEY} as enumeration value or {@link java.util.EnumSet} of {@link StyleClass}
 * instances.
 */
public enum StyleClass
{

    /** The size of the component font is taken into account. */
    NAKED, 
    
    /** Signals to L&f delegate to highlight component usage, e.g., for the text component the border is shown. */
    EMPHASIZED,
    
    /** Sets a button to expand downwards (e.g., for result overviews). */
    POPDOWN,
    
    /** Sets a button to expand upwards (e.g., for option controls). */
    POPUP, 
    
    /** Indicates that component should be rendered as a label. */
    LABEL, 
    
    /** Indicates that content is separated by one level */
    INDENT_1,

    /** Indicates that content is separated by two levels */
    INDENT_2,
    
    /** Tells that the menu item is rendered as a header in a menu. */
    MENU_HEADER,
    
    /** Tells a component that it is the top most component in a dialog (root group). */
    IS_DIALOG_ROOT_CONTENT,
    
    /** Tells input components to select their content automatically on gaining focus. */
    ENABLE_SELECT_ALL_ON_FOCUS,

    /**
     * Indicates that scroll panes are managing component directly, like similar to {@link javax.swing.JScrollPane}
     * implementations should behave.
     */
    SCROLLABLE,
    
    /** Indicates that the related component is a button bar containing buttons (e.g., of {@link StyleClass#POPUP}). */
    BUTTON_BAR, 
    
    /** Components with this style belong together and are directly following each other. */
    BUTTON_SEGMENT, 
    
    /**
     * Used to inform {@link javax.swing.AbstractButton} implementations that its icon has alpha masking available. This
     * allows to sizing the icons on demand.
     */
    BUTTON_ICON_MASKED,

    /** Any {@link javax.swing.AbstractButton} with this style will have no insets by default. */
    BUTTON_NO_INSETS,

    /**
     * EnumSet and the immutable enum sets built in StyleClasses iterate in declaration order, and
     * ordinal() follows it too. Appending constants keeps the existing order, while reordering
     * changes what consumers see.
     */
    FIRST, LAST;

}
