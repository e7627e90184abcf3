/*
 * Binds a checkable menu action to a JavaFX boolean property in both directions: menu clicks write
 * the property, and property changes update the action's selected state. It starts from the
 * property's current value.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;

import javax.swing.AbstractButton;

class BooleanPropertyToggleAction extends BaseAction implements ChangeListener<Boolean>
{

  private final BooleanProperty property;

  BooleanPropertyToggleAction(String name, BooleanProperty property)
  {
    super(name);
    this.property = property;
    setSelected(property.get());
    // The JavaFX weak wrapper holds this action only weakly, so the property does not keep the
    // action alive.
    property.addListener(new WeakChangeListener(this));
  }

  @Override
  public void actionPerformed(ActionEvent evt)
  {
    boolean flag = false;
    // A check-box button has already toggled itself before this runs, so its state is read; any
    // other source simply inverts the action's current state.
    if (evt.getSource() instanceof AbstractButton) {
      flag = ((AbstractButton) evt.getSource()).isSelected();
    } else {
      flag = !isSelected();
    }
    setSelected(flag);
    property.setValue(flag);
  }

  @Override
  public void changed(ObservableValue<? extends Boolean> property1,
          Boolean oldValue, Boolean newValue)
  {
    this.setSelected(newValue);
  }

}
