/*
 * Deprecated contract for objects that hand out an AWT component on request.
 */
package de.lanteno.swing2;

import java.awt.Component;

@Deprecated
public interface ComponentProvider {

  Component getComponent();
  
}
