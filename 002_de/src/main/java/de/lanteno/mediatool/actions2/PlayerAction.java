/*
 * Swing action that can be attached to and read from a PlayerController.
 */
package de.lanteno.mediatool.actions2;

import javax.swing.Action;

public interface PlayerAction extends Action {

    public void setController(PlayerController player);

    public PlayerController getController();

}
