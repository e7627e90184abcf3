/*
 * Records a drag over a target: the target object, the action the user requested, and a separately
 * mutable current action, both printed by name through ActionNames.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing.dnd.ActionNames;

class DragState {

  final int userAction;
  final Object target;
  int action;

  DragState(Object target, int action, int userAction) {
    this.target = target;
    this.userAction = userAction;
    this.action = action;
  }

  @Override
  public String toString() {
    return "DragState [userAction=" + ActionNames.nameOf(userAction) +
        ", target=" + target + ", action=" + ActionNames.nameOf(action) + "]";
  }
}
