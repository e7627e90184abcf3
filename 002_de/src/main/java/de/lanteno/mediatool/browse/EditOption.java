/*
 * Choices for how a multi-item edit applies one field's value to each item.
 */
package de.lanteno.mediatool.browse;

enum EditOption {
	KEEP, CHANGE, ADD, REPLACE;
}
