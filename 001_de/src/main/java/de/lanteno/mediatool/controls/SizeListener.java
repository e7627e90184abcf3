/*
 * Callback receiving a component's previous and new dimensions after a resize.
 */
package de.lanteno.mediatool.controls;

import java.awt.Dimension;

public interface SizeListener {
    void onResize(Dimension lastSize, Dimension currentSize);
}
