package de.lanteno.swing2;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Instances are obtained through the injector by getPanel.
 */
public interface Panel {

  public JComponent wrap(Component component);

  /**
   * Shows the view provided by this panel.
   *
   */
  public void show();

  /**
   * Hides the view provided by this panel.
   *
   */
  public void hide();
  
}
