/*
 * Callback that clears and refills an already built LUT menu in place.
 */
package de.lanteno.mediatool.lutmenu;

@FunctionalInterface
public interface MenuUpdate {
    void update();
}
