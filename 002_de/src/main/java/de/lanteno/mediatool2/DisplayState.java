/*
 * States of DisplayableListener: INIT until first displayable, then DISPLAYABLE and HIDDEN
 * alternate.
 */
package de.lanteno.mediatool2;

enum DisplayState {
    INIT, DISPLAYABLE, HIDDEN
}
