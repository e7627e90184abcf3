/*
 * Style tags that StyleClasses stores on components; MenuFactory uses MENU_HEADER for group
 * headers and INDENT_1 for entries.
 */
package de.lanteno.swing;

public enum StyleClass {
    NAKED,
    CI_BUTTON,
    EMPHASIZED,
    POPDOWN,
    NEXT,
    POPUP,
    LABEL,
    INDENT_1,
    INDENT_2,
    MENU_HEADER,
    IS_DIALOG_ROOT_CONTENT,
    ENABLE_SELECT_ALL_ON_FOCUS,
    SCROLLABLE,
    BUTTON_BAR,
    TABLE_HEADER,
    BUTTON_SEGMENT,
    BUTTON_ICON_MASKED,
    BUTTON_NO_INSETS,
    LABEL_NO_INSETS,
    FIRST,
    LAST,
    SIZE_LARGE
}
