/*
 * Holds a drag's drop target plus its user and current drop actions; only action can change, and
 * toString prints both actions by name.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing.async.FocusDebug;

class DragState {
    final int userAction; 
    final Object target;
    int action;

    DragState(Object target, int dropAction, int userAction) {
        this.target = target;
        this.userAction = userAction;
        this.action = dropAction;
    }

    @Override
    public String toString() {
        return "DragState [userAction=" + FocusDebug.dropActionName(userAction) + ", target=" + target + ", action=" + FocusDebug.dropActionName(action) + "]";
    }
}
