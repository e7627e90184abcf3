package de.lanteno.mediatool.filter;

/**
 * User choices available for the fields of a multiple file edit.
 * 
 */
enum EditChoice {
	/**
	 * Do not touch the field's value in each of the files, even when there are conflicts like some files
	 * having no value and others having the same value.
	 */
	KEEP,
	
	/**
	 * Set the field to a new value in all of the selected files' clips.
	 */
	CHANGE,
	
	/**
	 * Add a value to the field of the clip, the metadata item of the field type of the clip in case of tags.
	 */
	ADD,

	/**
	 * Replace the value of the field with a new one in case of fields having only a single value, or replace all values
	 * with the values of the dialog's apended metadata item (tags).
	 */
	REPLACE;
}
