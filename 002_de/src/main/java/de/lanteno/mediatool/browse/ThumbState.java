/*
 * Lists the states a cached thumbnail entry can be in while its frames are extracted.
 */
package de.lanteno.mediatool.browse;

enum ThumbState {
    NONE, COMPUTING, DONE, FAILED
}
