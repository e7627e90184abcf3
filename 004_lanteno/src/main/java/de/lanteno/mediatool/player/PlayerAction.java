/*
 * Catalogue of player commands, each pairing an action-map key with a predicate that decides
 * whether the command is offered. PlayerActionMap tests each predicate against the service object
 * it receives and, for the constants that pass, registers a PlayerActionItem under the key.
 * PlayerActionItem then maps the constant to the Swing action that does the work.
 */
package de.lanteno.mediatool.player;

import de.lanteno.mediatool.services.PlaybackResult;

import java.util.function.Predicate;

enum PlayerAction {
    NEXT_KNOWN_POINT("PlayerNextKnownPoint"),
    PREVIOUS_KNOWN_POINT("PlayerPreviousKnownPoint"),
    PLUS_5S("PlayerPlus5s"),
    MINUS_5S("PlayerMinus5s"),
    SET_MARKER("PlayersetMarker"),
    CLEAR_MARKER("PlayerClearMarker"),
    TOGGLE_MARKER("PlayerToggleMarker"),
    CREATE_OR_EDIT_MARKER("PlayerCreateOrEditMarker"),
    SET_IN_POINT("PlayerSetInPoint"),
    SET_OUT_POINT("PlayerSetOutPoint"),
    CLEAR_IN_OUT_POINT("PlayerClearInOutPoint"),
    TOGGLE_SUBCLIP("PlayerToggleSubclip"),
    CLEAR_SUBCLIP("PlayerClearSubclip"),
    CREATE_OR_EDIT_SUBCLIP("PlayerCreateSubclipOrEdit"),
    EXPORT_STILL_FRAME("PlayerExportStillFrame"),
    SET_POSTER_FRAME("PlayerSetPosterFrame"),
    PAUSE_RESUME("PlayerPauseResume"),
    PLAY_IN_TO_OUT("PlayerPlayInToOut"),
    TOGGLE_LOOP_MODE("PlayerToggleLoopMode"),
    STEP_FORWARD("PlayerStepForward"),
    STEP_BACKWARD("PlayerStepBackward"),
    ROTATE_LEFT("PlayerRotateLeft"),
    ROTATE_RIGHT("PlayerRotateRight"),
    EXIT_FULL_SCREEN("PlayerExitFullscreen"),
    TOGGLE_FULL_SCREEN("PlayerToggleFullscreen"),
    SET_IN_OUT_MODE("PlayerSetInOutMode"),
    UNSET_IN_OUT_MODE("PlayerUnsetInOutMode"),
    FOCUS_TIME_CODE_FIELD("PlayerFocusTimecodeField"),
    TOGGLE_MUTE("PlayerToggleMute"),
    /**
     * Zebra and widescreen are only bound when the playback result has playable video.
     */
    TOGGLE_ZEBRA("PlayerToggleZebra", PlaybackResult::isVideoPlayable),
    TOGGLE_WIDESCREEN("PlayerToggleWidescreen", PlaybackResult::isVideoPlayable);

    /**
     * Key under which PlayerActionMap files this command's item in the action map.
     */
    private final String actionKey;
    /**
     * Left package-visible so PlayerActionMap can call test on it directly.
     */
    final Predicate<PlaybackResult> availability;

    PlayerAction(String actionKey) {
        this.actionKey = actionKey;
        // Default for commands with no condition: the command is available whatever object is
        // tested.
        this.availability = (services) -> true;
    }

    /**
     * Used only by TOGGLE_ZEBRA and TOGGLE_WIDESCREEN, which both pass isVideoPlayable.
     */
    PlayerAction(String actionKey, Predicate<PlaybackResult> availability) {
        this.actionKey = actionKey;
        this.availability = availability;
    }

    public String getActionKey() {
        return actionKey;
    }
}
