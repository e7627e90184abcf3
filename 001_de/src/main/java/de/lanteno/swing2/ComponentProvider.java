/*
 * Deprecated supplier of one AWT component, still accepted by
 * SwingApplication.getComponentInstance.
 */
package de.lanteno.swing2;

import java.awt.Component;

@Deprecated
public interface ComponentProvider
{
  Component getComponent();
}
