/*
 * Border-layout panel holding one content component in the center, with a single separator above
 * or below it as chosen by a Placement; setContent rebuilds the children on each call.
 */
package de.lanteno.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SeparatedPanel extends JPanel {

  private JSeparator separator = new JSeparator();

  private Component content;

  private Placement position;

  public SeparatedPanel() {
    super(new BorderLayout());
  }

  public void setContent(Component content, Placement position) {
    this.content = content;
    this.position = position;
    // Clears the previous content and separator so repeated calls do not stack components; the
    // same separator instance is reused. A null position then throws NullPointerException at the
    // switch.
    removeAll();
    switch (position) {
      case BEFORE:
        add(separator, BorderLayout.NORTH);
        add(this.content, BorderLayout.CENTER);
        break;
      case AFTER:
        add(this.content, BorderLayout.CENTER);
        add(separator, BorderLayout.SOUTH);
        break;
    }
  }

  public Component getContent() {
    return content;
  }
  
  public Component getSeparator() {
    return separator;
  }

  public Placement getPosition() {
    return position;
  }
}
