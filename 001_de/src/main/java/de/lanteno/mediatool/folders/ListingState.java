/*
 * Listing phases; the chooser dialog shows its overlay only while LOADING.
 */
package de.lanteno.mediatool.folders;

enum ListingState {
    LOADING, READY, ERROR
}
