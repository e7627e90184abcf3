/*
 * Keyed action collection that is itself an Action, with generated-name insertion.
 */
package de.lanteno.app.swing;

import java.util.Map;

import javax.swing.Action;

public interface ActionMap extends Map<String, Action>, Action
{
    String addUnnamed(Action action);

    String addNoOpAction();
}
