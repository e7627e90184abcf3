/*
 * Turns one PlayerAction constant into a Swing action by choosing a concrete delegate once, at
 * construction, and forwarding each actionPerformed call to it. Most delegates come from a
 * PlayerActionFactory built for the given controller, settings and application. Rotation, zebra
 * and widescreen come from the controller's view helper, full-screen actions from that helper's
 * action factory, and the in/out mode and time-code constants from the controller's player
 * actions.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.filter.PlaybackSettings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Adapts the MVC action from the action factory.
 */
class PlayerActionAdapter extends AbstractAction {
    /**
     * Set only in the constructor; it stays null when no delegate is assigned, and actionPerformed
     * then does nothing.
     */
    private Action delegate;

    PlayerActionAdapter(final PlaybackController context,
                        final PlayerAction action,
                        final PlaybackSettings settings,
                        final SwingApplication injector) {
        // A new factory, and with it a new child container, is created for every adapter, so
        // delegates are resolved from a container bound to this controller and settings.
        final var factory = new PlayerActionFactory(injector,context,settings);
        final var inOutActions = context.getPlayerActions();
        final var displayActions = context.getViewHelper();
        // The full-screen factory is looked up before the switch, so the controller and the view
        // helper it returns must be non-null for every constant, even those served by the factory.
        final var fullscreenActions = displayActions.getActionFactory();

        // Each case assigns exactly one delegate; for example ROTATE_LEFT asks the view helper for
        // createRotateAction(true) and ROTATE_RIGHT for createRotateAction(false).
        switch (action) {
            case NEXT_KNOWN_POINT:
                delegate = factory.nextKnownPointAction();
                break;
            case PREVIOUS_KNOWN_POINT:
                delegate = factory.previousKnownPointAction();
                break;
            case PLUS_5S:
                delegate = factory.plus5SecondsAction();
                break;
            case MINUS_5S:
                delegate = factory.minus5SecondsAction();
                break;
            case SET_MARKER:
                delegate = factory.setMarkerAction();
                break;
            case CLEAR_MARKER:
                delegate = factory.clearMarkerAction();
                break;
            case TOGGLE_MARKER:
                delegate = factory.toggleMarkerAction();
                break;
            case CREATE_OR_EDIT_MARKER:
                delegate = factory.createOrEditMarkerAction();
                break;
            case SET_IN_POINT:
                delegate = factory.setInPointAction();
                break;
            case SET_OUT_POINT:
                delegate = factory.setOutPointAction();
                break;
            case CLEAR_IN_OUT_POINT:
                delegate = factory.clearInOutPointAction();
                break;
            case TOGGLE_SUBCLIP:
                delegate = factory.toggleSubclipAction();
                break;
            case CLEAR_SUBCLIP:
                delegate = factory.clearSubclipAction();
                break;
            case CREATE_OR_EDIT_SUBCLIP:
                delegate = factory.createOrEditSubclipAction();
                break;
            case EXPORT_STILL_FRAME:
                delegate = factory.exportStillFrameAction();
                break;
            case PAUSE_RESUME:
                delegate = factory.pauseResumeAction();
                break;
            case PLAY_IN_TO_OUT:
                delegate = factory.playInToOutAction();
                break;
            case TOGGLE_LOOP_MODE:
                delegate = factory.toggleLoopModeAction();
                break;
            case STEP_FORWARD:
                delegate = factory.stepForwardAction();
                break;
            case STEP_BACKWARD:
                delegate = factory.stepBackwardAction();
                break;
            case ROTATE_LEFT:
                delegate = displayActions.createRotateAction(true);
                break;
            case ROTATE_RIGHT:
                delegate = displayActions.createRotateAction(false);
                break;
            case EXIT_FULL_SCREEN:
                delegate = fullscreenActions.createExitFullScreenAction();
                break;
            case TOGGLE_FULL_SCREEN:
                delegate = fullscreenActions.createToggleFullScreenAction();
                break;
            case SET_POSTER_FRAME:
                delegate = factory.setPosterFrameAction();
                break;
            // These three constants reuse actions already held by the controller's player actions
            // instead of building new ones.
            case SET_IN_OUT_MODE:
                delegate = inOutActions.getPlayAction();
                break;
            case UNSET_IN_OUT_MODE:
                delegate = inOutActions.getCloneAction();
                break;
            case FOCUS_TIME_CODE_FIELD:
                delegate = inOutActions.getSaveAction();
                break;
            case TOGGLE_MUTE:
                delegate = factory.toggleMuteAction();
                break;
            case TOGGLE_ZEBRA:
                delegate = displayActions.zebraAction();
                break;
            case TOGGLE_WIDESCREEN:
                delegate = displayActions.widescreenAction();
                break;
            // Every current constant has a case, so this is reached only by a constant added later
            // without one; the delegate then stays null.
            default:
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The null check keeps an unmapped constant, or a factory method that returned null, from
        // throwing; the event is passed on unchanged.
        if(delegate!=null) {
            delegate.actionPerformed(e);
        }
    }
}
