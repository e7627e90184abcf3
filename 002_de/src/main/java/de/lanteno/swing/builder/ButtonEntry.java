/*
 * Records one addButton call: the component, its side, and MigLayout constraints, where null means
 * none.
 */
package de.lanteno.swing.builder;

import javax.swing.JComponent;

class ButtonEntry {
  JComponent component;
  ButtonAlignment alignment;
  String constraints;

  ButtonEntry(JComponent component, ButtonAlignment alignment, String constraints) {
    this.component = component;
    this.alignment = alignment;
    this.constraints = constraints;
  }
}
