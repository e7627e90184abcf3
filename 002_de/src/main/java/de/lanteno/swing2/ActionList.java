package de.lanteno.swing2;

import java.util.List;

import javax.swing.Action;

/**
 * An action that represents a list of other actions.
 * 
 * 
 */
public interface ActionList extends List<Action>, Action {
  /**
   * Shared action that does nothing, usable wherever an Action is required.
   */
  Action noOp = new NoOpAction();
}
