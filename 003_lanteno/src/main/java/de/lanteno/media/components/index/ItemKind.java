package de.lanteno.media.components.index;

/**
 * byItemKind stores these by name(), so renaming a constant changes the value that is matched.
 */
public enum ItemKind
{
    ITEM,

    FOLDER
}
