/*
 * The four full-screen commands, each paired with the action name under which FullScreenActions
 * registers it.
 */
package de.lanteno.mediatool.controls;

enum FullScreenCommand {
    ROTATE_LEFT("PlayerRotateLeft"), ROTATE_RIGHT("PlayerRotateRight"), EXIT_FULL_SCREEN("PlayerExitFullscreen"), TOGGLE_FULL_SCREEN("PlayerToggleFullscreen");

    private final String actionName;

    FullScreenCommand(String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return actionName;
    }
}
