package de.lanteno.media.components.index;

/**
 * Queries.byItemType stores these by name(), so renaming a constant changes the value that is matched.
 */
public enum ItemType
{
    ITEM,

    FOLDER
}
