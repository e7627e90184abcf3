/*
 * Creates the player's component-bound actions. Filter and full-screen actions come from the
 * SwingApplication's action instances and are bound to the one component given at construction.
 * LUT actions are built directly around the optional LutController. The factory keeps no other
 * state, so each call returns whatever action instance the application supplies, bound to that
 * same component.
 */
package de.lanteno.mediatool.controls;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.player.StreamSink;
import de.lanteno.mediatool.lut.LutSelectable;
import de.lanteno.swing2.SwingApplication;

import java.awt.Component;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlActionFactory {
    private final static Logger log = LoggerFactory.getLogger(ControlActionFactory.class);

    @Nullable
    private final LutController lutAdapter;

    private SwingApplication injector;
    private Component component;

    public ControlActionFactory(SwingApplication injector, Component component, @Nullable LutController lutAdapter) {
        this.injector = injector;
        this.component = component;
        this.lutAdapter = lutAdapter;
    }

    public FilterAction createFilterAction(ExtensionFilter extensionFilter) {
        FilterAction action = injector.getActionInstance(FilterAction.class);

        action.setComponent(component);
        action.setFilter(extensionFilter);

        return action;
    }

    public LutSelectable createLutAction(LutCategory category, LutItem item, LutOption option) {

        // Guava's checkNotNull throws NullPointerException with this message when the factory was
        // built without a LutController.
        Preconditions.checkNotNull(lutAdapter, "LUTAdapter not set");

        // The component is only checked here and not passed on. Anything that is not a StreamSink
        // makes checkState throw IllegalStateException.
        Preconditions.checkState(component instanceof StreamSink, "Must be VideoRenderer");

        return new LutAction(category, item, option, lutAdapter);

    }

    public ComponentAwareAction createExitFullScreenAction() {
        ComponentAwareAction action = injector.getActionInstance(ExitFullScreenAction.class);

        action.setComponent(component);

        return action;
    }

    public ComponentAwareAction createToggleFullScreenAction() {
        ComponentAwareAction action = injector.getActionInstance(ToggleFullScreenAction.class);

        action.setComponent(component);

        return action;
    }
}
