/*
 * Checked exception that carries the id of a player action; only code in its package can construct
 * it.
 */
package de.lanteno.mediatool.player;

public class PlayerActionException extends Exception {

    private final String actionId;

    PlayerActionException(String message, String actionId) {
        super(message);
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

}
