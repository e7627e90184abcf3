/*
 * Chooses whether tag edits merge into a file's existing configuration or clear it first.
 */
package de.lanteno.mediatool.tagedit;

enum EditMode
{
	ADD, REPLACE;
}
