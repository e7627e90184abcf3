/*
 * Contract for creating a component under a parent and installing or uninstalling it.
 */
package de.lanteno.swing2;

import java.awt.Component;

import javax.swing.JComponent;

public interface ComponentInstaller
{
  JComponent createComponent( Component parent );

  void install();

  void uninstall();
}
