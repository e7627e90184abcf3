/*
 * The three navigator sections a drop target or panel can stand for.
 */
package de.lanteno.mediatool.navigator;

public enum NavigatorSection {
    WORKSPACE, ACTIVITY, REMOVABLE_DEVICES
}
