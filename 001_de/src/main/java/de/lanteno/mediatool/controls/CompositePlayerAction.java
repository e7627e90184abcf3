/*
 * Base for player actions that hold other actions keyed by their class: registerAction resolves an
 * instance from the given container and stores it, and getAction looks it up later by the same
 * class.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.inject.Container2;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

abstract class CompositePlayerAction extends BasePlayerAction implements ActionRegistry {
    private Map<Class,Action> actionsByType = new HashMap<>();

    CompositePlayerAction(PlaybackController player) {
        super(player);
    }

    @Override
    public <T extends Action> void registerAction(final Class<T> actionType, final Container2 container) {
        final Action action = container.getInstance(actionType);
        // The map keeps one action per class, so registering the same type again replaces the
        // earlier instance.
        actionsByType.put(actionType,action);
    }

    @Override
    public <T extends Action> Action getAction(final Class<T> actionType) {
        final Action action = actionsByType.get(actionType);
        if(action==null) {
            throw new IllegalArgumentException(MessageFormat.format("Action of type {0} not registerd in CompositePlayerAction",actionType.getName()));
        }
        return action;
    }
}
