/*
 * Adapts one ShortcutAction constant to a Swing Action. The constructor builds a
 * PlayerActionFactory for the given controller and application, then picks one factory-made action
 * for the constant. actionPerformed forwards events to that action, and does nothing for constants
 * that have no case in the switch.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class ShortcutActionBinding extends AbstractAction {
    /**
     * Stays null when the constant has no matching case, and actionPerformed relies on that null.
     */
    private Action action;

    ShortcutActionBinding(PlayerController controller, ShortcutAction shortcutAction, SwingApplication application) {
        // A new factory is built for each binding, so bindings do not share action instances.
        PlayerActionFactory factory = new PlayerActionFactory(application, controller);

        // Each case picks exactly one action; removing a break would let the next case overwrite
        // it.
        switch (shortcutAction) {
            case NEXT_KNOWN_POINT:
                action = factory.createNextKnownPointAction();
                break;
            case PREVIOUS_KNOWN_POINT:
                action = factory.createPreviousKnownPointAction();
                break;

            case PLUS_5S:
                action = factory.createPlus5sAction();
                break;
            case MINUS_5S:
                action = factory.createMinus5sAction();
                break;

            case SET_MARKER:
                action = factory.createSetMarkerAction();
                break;
            case CLEAR_MARKER:
                action = factory.createDeleteMarkerAction();
                break;
            case TOGGLE_MARKER:
                action = factory.createToggleMarkerAction();
                break;
            case CREATE_OR_EDIT_MARKER:
                // Uses the factory's composite variant; the marker and subclip create-or-edit
                // cases both call these composite methods.
                action = factory.createCreateOrEditMarkerCompositeAction();
                break;

            case SET_IN_POINT:
                action = factory.createSetInPointAction();
                break;
            case SET_OUT_POINT:
                action = factory.createSetOutPointAction();
                break;
            case TOGGLE_SUBCLIP:
                action = factory.createToggleSubclipAction();
                break;
            case CLEAR_SUBCLIP:
                action = factory.createDeleteSubclipAction();
                break;
            case CREATE_OR_EDIT_SUBCLIP:
                action = factory.createCreateOrEditSubclipCompositeAction();
                break;
            case EXPORT_STILL_FRAME:
                action = factory.createDeleteSubclipAction();
                break;

            case PAUSE_RESUME:
                action = factory.createPauseResumeAction();
                break;
            case PLAY_IN_TO_OUT:
                action = factory.createCreateOrEditMarkerAction();
                break;
            case TOGGLE_LOOP_MODE:
                action = factory.createToggleLoopModeAction();
                break;
            case STEP_FORWARD:
                action = factory.createStepForwardAction();
                break;
            case STEP_BACKWARD:
                action = factory.createStepBackwardAction();
                break;

            case EXIT_FULL_SCREEN:
                action = factory.createExitFullScreenAction();
                break;
            case TOGGLE_FULL_SCREEN:
                action = factory.createToggleFullScreenAction();
                break;
            // Any constant without its own case, such as GET_INFO, ends up here and leaves action
            // null.
            default:
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Events from shortcuts with no action are dropped silently instead of throwing a
        // NullPointerException.
        if (action != null) action.actionPerformed(evt);
    }
}
