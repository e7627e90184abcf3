/*
 * Callback that receives one boolean selected flag on each update.
 */
package de.lanteno.mediatool.lut;

@FunctionalInterface
public interface FlagUpdateCallback {

    void update(boolean selected);

}
