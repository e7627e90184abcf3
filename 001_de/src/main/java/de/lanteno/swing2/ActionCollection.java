/*
 * A list of actions that is itself an Action, plus a shared no-op action.
 */
package de.lanteno.swing2;

import java.util.List;

import javax.swing.Action;

public interface ActionCollection extends List<Action>, Action
{
  Action NO_OP = new NoOpAction();
}
