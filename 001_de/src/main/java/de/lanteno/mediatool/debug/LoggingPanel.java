/*
 * Builds a panel for editing logging settings: a checkbox that switches LogFormatter on or off,
 * then one label and combo box row for each logger in the controller's logging model. Nothing is
 * added until run is called, and combo selections go to LoggingConfigurator.applyLevel.
 */
package de.lanteno.mediatool.debug;

import ch.qos.logback.classic.Level;

import de.lanteno.base.ThrowingTask;
import de.lanteno.logging.LogFormatter;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.model.LoggerViewModel;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.event.ItemEvent;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Allows to change log levels.
 */
public class LoggingPanel extends JPanel implements ThrowingTask {

  private final LoggingConfigurator controller;

  /**
   * One constraints object is shared by all rows, and each row calls newline on it so every logger
   * label starts a new line.
   */
  private final CC constraints = UI.rightAlignConstraints().span(3);

  @Inject
  public LoggingPanel(LoggingConfigurator controller) {
    super(new MigLayout(LayoutConstants.createLayoutWithSideInsets(true, true), LayoutConstants.createRowsSpec(10))); 
    
    this.controller = controller;
  }

  @Override
  public void run() {
    JCheckBox chckbxNewCheckBox = new JCheckBox(Resources.getText("DebugConsole.Logging.Label.ProtectedMode"));
    chckbxNewCheckBox.setSelected(LogFormatter.isEnabled());
    // A change listener fires on any button model change, including rollover and press, so
    // setEnabled can be called again with an unchanged value.
    chckbxNewCheckBox.addChangeListener(p -> LogFormatter.setEnabled(((JCheckBox)p.getSource()).isSelected()));
    add(chckbxNewCheckBox, UI.rightAlignConstraints().skip(3).newline());
    
    controller.getLoggingModel().getItems().forEach(this::addLoggerRow);
  }

  private void addLoggerRow(LoggerViewModel it) {
    JLabel labelLogger = UI.createFieldLabel(it.getName());
    
    // Only these three levels are offered. A logger whose current level is not among them is not
    // preselected by the loop below.
    Level[] consoleLevels = new Level[] { Level.INFO, Level.DEBUG, Level.TRACE };

    JComboBox<Level> comboBox = new JComboBox<Level>(
        new SelectableListModel<Level>(consoleLevels));
    
    ComboBoxSupport.setLabelFunction(comboBox, e -> e == null ? "" : Resources.getText("DebugConsole.Logging.ComboBox." + e.toString()));

    // Only SELECTED events apply a level, so the DESELECTED event for the previous item is
    // ignored.
    comboBox.addItemListener(p -> {
      if (p.getStateChange() == ItemEvent.SELECTED) {
        controller.applyLevel(it, (Level)p.getItem());
      }
    });
    
    // The listener is already registered, so selecting the current level here can itself fire a
    // SELECTED event and call applyLevel with the level the logger already has.
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      if (comboBox.getItemAt(i).equals(it.getLevel())) {
        comboBox.setSelectedItem(it.getLevel());
        break;
      }
    }
    
    add(labelLogger, constraints.newline());
    add(comboBox, "span");
  }

}
