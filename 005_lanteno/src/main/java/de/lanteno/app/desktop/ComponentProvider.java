/*
 * Deprecated interface for objects that hand out an AWT Component.
 */
package de.lanteno.app.desktop;

import java.awt.Component;

@Deprecated
public interface ComponentProvider {

    Component getComponent();

}
