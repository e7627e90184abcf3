package de.lanteno.mediatool.controls;

import de.lanteno.inject.Container2;

/**
 * Registry for delegate actions.
 */
public interface ActionRegistry extends PlayerAware {
    <T extends javax.swing.Action> void registerAction(Class<T> actionType, Container2 container);
    <T extends javax.swing.Action> javax.swing.Action getAction(Class<T> actionType);
}
