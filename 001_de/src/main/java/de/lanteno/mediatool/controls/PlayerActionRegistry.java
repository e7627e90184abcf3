package de.lanteno.mediatool.controls;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.ui.action.ContextMenuBuilder;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

/**
 * Registry of Action instances that can be attached to
 * an AWT component.
 */
public class PlayerActionRegistry extends ContextMenuBuilder {
    public static final String HAS_PLAYER_ACTIONS_PROPERTY = "de.lanteno.mediatool.hasPlayerActions";

    /**
     * Construct a fresh <code>PlayerActionRegistry</code> instance
     * @param context host context
     * @param injector injector
     * @param settings playback settings
     * @param result playback result
     */
    PlayerActionRegistry(@Nonnull PlaybackController context, @Nonnull SwingApplication injector, @Nonnull PlaybackSettings settings, @Nonnull PlaybackResult result) {
        // Actions are added in PlayerAction declaration order, each with its own adapter.
        super();
        // register the actions available for the playback result
        for(PlayerAction action : PlayerAction.values()) {
            // Skips actions that are not available for this playback result, so they never show up
            // in the menu.
            if(action.availability.test(result)) {
                addAction(action.getLabel(), new PlayerActionAdapter(context,action,settings,injector));
            }
        }
    }

    /**
     * Install this player context menu builder to a component,
     * marking the component as having player actions.
     * @param component component
     * @param condition install condition, passed on to the base implementation
     * @return this context menu builder instance
     */
    @Override
    public ContextMenuBuilder install(final JComponent component, final int condition) {
        // Set to true whatever the condition, so code can find components with player actions
        // through HAS_PLAYER_ACTIONS_PROPERTY.
        component.putClientProperty(HAS_PLAYER_ACTIONS_PROPERTY,true);
        return super.install(component, condition);
    }
}
