/*
 * Action map filled with one PlayerActionItem per PlayerAction whose availability test passes,
 * keyed by the command's action key. Installing it on a component also marks that component with a
 * boolean client property.
 */
package de.lanteno.mediatool.player;

import de.lanteno.common.actions.ActionRegistry;
import de.lanteno.mediatool.filter.FilterModel;
import de.lanteno.mediatool.services.FeatureService;
import de.lanteno.ui.actions.ActionMapBuilder;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

/**
 * Builds the action map for player actions.
 *
 */
public class PlayerActionMap extends ActionMapBuilder {

    /**
     * Client property key that install sets to true on each component the map is installed on.
     */
    public static final String HAS_PLAYER_ACTIONS_PROPERTY = "de.lanteno.mediatool.hasPlayerActions";

    PlayerActionMap(@Nonnull PlayerContext ctx,
                    @Nonnull ActionRegistry registry,
                    @Nonnull FilterModel filterModel,
                    @Nonnull FeatureService services) {

        for (PlayerAction action : PlayerAction.values()) {
            // Constants with no condition always pass; zebra and widescreen are skipped when
            // isVideoPlayable is false for the passed service.
            if (action.availability.test(services)) {
                put(action.getActionKey(), new PlayerActionItem(
                        ctx,
                        action,
                        filterModel,
                        registry));
            }
        }
    }

    @Override
    public ActionMapBuilder install(JComponent c, int condition) {
        // Set before delegating to the parent install, so the flag is present on the component
        // before the parent's install runs.
        c.putClientProperty(HAS_PLAYER_ACTIONS_PROPERTY, true);
        return super.install(c, condition);
    }

}
