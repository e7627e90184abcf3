/*
 * Clip-list columns; their declaration order matches the column order and, reversed, the order of
 * removal.
 */
package de.lanteno.media.components.metadata;

enum ExportColumn
{
    THUMBNAIL,
    TITLE,
    FILE,
    DESCRIPTION,
    FORMAT,
    DURATION,
    RATING,
    TAGS
}
