package de.lanteno.swing;

/**
 * The 'style class' system enables 'external' styling which means that styles can be applied
 * without knowing or touching the component.
 *
 */
public enum StyleClass {

    /**
     * do not apply any look and feel on the component except the basic margin for child
     * components
     */
    NAKED,
    /**
     * add CI fonts and colors to the component
     */
    CI_BUTTON,
    /**
     * apply a larger font
     */
    SIZE_LARGE,
    /**
     * apply 'more important' CI font and style
     */
    EMPHASIZED,
    /**
     * a popup that pops down (from below the field)
     */
    POPDOWN,
    /**
     * mark a component to be next (e.g.: used in a dialog to jump from text field to text field)
     */
    NEXT,
    /**
     * mark component to be treated like a popup (shadow etc.)
     */
    POPUP,
    /**
     * overwrite color for labels that are not in error state
     */
    LABEL,
    /**
     * indent the label, used in popup menus
     */
    INDENT_1,
    /**
     * indent the label by more pixels, used in popup menus
     */
    INDENT_2,
    /**
     * center the label and style it heading capable, used in popup menus
     */
    MENU_HEADER,
    /**
     * this is root panel for a dialog/alert/sheet
     */
    IS_DIALOG_ROOT_CONTENT,
    /**
     * select all text when a text component gets focus
     */
    ENABLE_SELECT_ALL_ON_FOCUS,
    /**
     * the parent of this component is part of a scroll pane and this component
     * must be enclosed into a styled scroll bar
     */
    SCROLLABLE,
    /**
     * style a JToolBar as a buttonBar
     */
    BUTTON_BAR,
    /**
     * style table headers
     */
    TABLE_HEADER,
    /**
     * Components hold these as an immutable set in one client property, so any combination is
     * allowed. StyleClassUtils merges and removes them.
     */
    BUTTON_SEGMENT,
    BUTTON_ICON_MASKED,
    BUTTON_NO_INSETS,
    LABEL_NO_INSETS,
    /**
     * FIRST and LAST are separate members of the set, so one component may carry both.
     */
    FIRST,
    LAST
}
