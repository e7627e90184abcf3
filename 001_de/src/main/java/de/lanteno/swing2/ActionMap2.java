package de.lanteno.swing2;

import java.util.Map;

import javax.swing.Action;

/**
 * A map from names to actions that is also an Action itself.
 */
public interface ActionMap2 extends Map<String, Action>, Action {

    /**
     * @param a
     *            The Action for which you want to lookup the name associated
     *            with this ActionMap.
     * @return The name of the action.
     */
    public String nameOf(Action a);

    /**
     * @return The default name in this ActionMap.
     */
    public String defaultName();

    /**
     * Adds the action under a generated name, see {@link #nameOf(Action)}.
     */
    default void addAction(Action a) {
        nameOf(a);
    }
}
