/*
 * Swing action that wraps one concrete player action, chosen once at construction from a
 * PlayerAction constant, and forwards each event to it. Most commands come from a
 * PlayerActionSupport built over the application, context and filter model. Rotation, zebra and
 * widescreen come from the context's video display, the full-screen commands from that display's
 * full-screen support, and in/out mode and timecode focus from the timecode bar. The item has no
 * name or key of its own; PlayerActionMap files it under the command's key.
 */
package de.lanteno.mediatool.player;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.filter.FilterModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class PlayerActionItem extends AbstractAction {

    /**
     * Null only if the switch has no case for the constant or the chosen factory returns null;
     * actionPerformed then does nothing.
     */
    private Action action;

    PlayerActionItem(PlayerContext ctx, PlayerAction playerAction, FilterModel filterModel, SwingApplication registry) {
        // Built for every item, even for items whose action comes from the display or the timecode
        // bar instead.
        PlayerActionSupport support = new PlayerActionSupport(registry, ctx, filterModel);

        // The bar, the display and the full-screen support are all fetched before the switch,
        // whatever the command. The context must therefore supply a video display even for
        // commands that never use it; a null display throws NullPointerException at
        // getFullScreenSupport.
        TimecodeBar layoutActions = ctx.getTimecodeBar();
        VideoDisplay zebra = ctx.getVideoDisplay();
        FullScreenSupport fullScreen = zebra.getFullScreenSupport();

        switch (playerAction) {
            case NEXT_KNOWN_POINT:
                action = support.nextKnownPointAction();
                break;
            case PREVIOUS_KNOWN_POINT:
                action = support.previousKnownPointAction();
                break;
            case PLUS_5S:
                action = support.plus5sAction();
                break;
            case MINUS_5S:
                action = support.minus5sAction();
                break;
            case SET_MARKER:
                action = support.setMarkerAction();
                break;
            case CLEAR_MARKER:
                action = support.clearMarkerAction();
                break;
            case TOGGLE_MARKER:
                action = support.toggleMarkerAction();
                break;
            case CREATE_OR_EDIT_MARKER:
                action = support.createOrEditMarkerAction();
                break;
            case SET_IN_POINT:
                action = support.setInPointAction();
                break;
            case SET_OUT_POINT:
                action = support.setOutPointAction();
                break;
            case CLEAR_IN_OUT_POINT:
                action = support.clearInOutPointAction();
                break;
            case TOGGLE_SUBCLIP:
                action = support.toggleSubclipAction();
                break;
            case CLEAR_SUBCLIP:
                action = support.clearSubclipAction();
                break;
            case CREATE_OR_EDIT_SUBCLIP:
                action = support.createOrEditSubclipAction();
                break;
            case EXPORT_STILL_FRAME:
                action = support.exportStillFrameAction();
                break;
            case PAUSE_RESUME:
                action = support.pauseResumeAction();
                break;
            case PLAY_IN_TO_OUT:
                action = support.playInToOutAction();
                break;
            case TOGGLE_LOOP_MODE:
                action = support.toggleLoopModeAction();
                break;
            case STEP_FORWARD:
                action = support.stepForwardAction();
                break;
            case STEP_BACKWARD:
                action = support.stepBackwardAction();
                break;
            case ROTATE_LEFT:
                // Direction goes in as a flag: true for ROTATE_LEFT, false for ROTATE_RIGHT.
                action = zebra.rotateAction(true);
                break;
            case ROTATE_RIGHT:
                action = zebra.rotateAction(false);
                break;
            case EXIT_FULL_SCREEN:
                action = fullScreen.exitFullScreenAction();
                break;
            case TOGGLE_FULL_SCREEN:
                action = fullScreen.toggleFullScreenAction();
                break;
            case SET_POSTER_FRAME:
                action = support.setPosterFrameAction();
                break;
            case SET_IN_OUT_MODE:
                action = layoutActions.setInOutModeAction();
                break;
            case UNSET_IN_OUT_MODE:
                action = layoutActions.unsetInOutModeAction();
                break;
            case FOCUS_TIME_CODE_FIELD:
                action = layoutActions.focusTimecodeFieldAction();
                break;
            case TOGGLE_MUTE:
                action = support.toggleMuteAction();
                break;
            case TOGGLE_ZEBRA:
                action = zebra.toggleZebraAction();
                break;
            case TOGGLE_WIDESCREEN:
                action = zebra.toggleWidescreenAction();
                break;
            // Reached only by a constant that has no case, which leaves the field null.
            default:
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Guards the null case, so an unmatched command is a no-op instead of a
        // NullPointerException.
        if (action != null) {
            action.actionPerformed(e);
        }
    }

}
