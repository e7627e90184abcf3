/*
 * The five request kinds; FLUSH, CANCEL and TERMINATE requests carry no path.
 */
package de.lanteno.media.components.index;

public enum RequestType {
    UPDATE_FOLDER, UPDATE_ITEM, FLUSH, CANCEL, TERMINATE
}
