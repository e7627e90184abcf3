/*
 * Callback pair told when a drag begins and stops hovering over a drop target.
 */
package de.lanteno.mediatool.navigator;

public interface DropHoverListener {

    void onHoverStart();
    void onHoverEnd();
}
