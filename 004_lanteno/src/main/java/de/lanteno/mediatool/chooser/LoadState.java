/*
 * Status values held by the model's statusProperty, which drive the chooser's glass pane.
 */
package de.lanteno.mediatool.chooser;

enum LoadState {
	LOADING, READY, ERROR
}
