/*
 * Holds the outcome of one drag check: the resolved target, the action the user asked for and the
 * drop action chosen for it. toString prints both actions by name for logging.
 */
package de.lanteno.mediatool.dnd;

import de.lanteno.swing.async.FocusDebug;

public class DragState {
    final int userAction;
    final Object target;
    /**
     * Not final, because canImport carries it over and checkDrop overwrites it with the action it
     * settles on.
     */
    int dropAction;

    DragState(final Object target, final int dropAction, final int userAction) {
        this.target = target;
        this.userAction = userAction;
        this.dropAction = dropAction;
    }

    @Override
    public String toString() {
        return "DragState [userAction=" + FocusDebug.dropActionName(this.userAction) + ", target=" + target + ", action="
            + FocusDebug.dropActionName(this.dropAction) + "]";
    }
}
