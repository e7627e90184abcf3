/*
 * Callback with no arguments, called to signal an update.
 */
package de.lanteno.mediatool.lut;

@FunctionalInterface
public interface UpdateCallback {

    void update();

}
