/*
 * Selects the folder form or the item form of a key when a key is built.
 */
package de.lanteno.media.components.s3;

enum PathType
{
   FOLDER, ITEM
}
