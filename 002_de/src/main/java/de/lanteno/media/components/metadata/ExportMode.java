/*
 * Report kinds: one sheet per source with marker rows, or one shared clip sheet.
 */
package de.lanteno.media.components.metadata;

public enum ExportMode
{
    SHOTLIST,
    CLIPLIST
}
