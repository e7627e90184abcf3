/*
 * Player commands offered in context menus, each with a label used as its name and a predicate
 * that decides from a PlaybackResult whether the command is offered at all.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.services.PlaybackResult;

import java.util.function.Predicate;

/**
 * Platform independent player actions.
 */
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
    /* starts playback from the in mark to the out mark */
    PLAY_IN_TO_OUT("PlayerPlayInToOut"),
    /* toggle loop mode ON and OFF */
    TOGGLE_LOOP_MODE("PlayerToggleLoopMode"),
    STEP_FORWARD("PlayerStepForward"),
    STEP_BACKWARD("PlayerStepBackward"),
    ROTATE_LEFT("PlayerRotateLeft"),
    ROTATE_RIGHT("PlayerRotateRight" ),
    EXIT_FULL_SCREEN("PlayerExitFullscreen"),
    TOGGLE_FULL_SCREEN("PlayerToggleFullscreen"),
    SET_IN_OUT_MODE("PlayerSetInOutMode"),
    UNSET_IN_OUT_MODE("PlayerUnsetInOutMode"),
    FOCUS_TIME_CODE_FIELD("PlayerFocusTimecodeField"),
    /* toggle audio output mute */
    TOGGLE_MUTE("PlayerToggleMute"),
    /* only available for playable video */
    TOGGLE_ZEBRA("PlayerToggleZebra", PlaybackResult::isVideoPlayable),
    /* only available for playable video */
    TOGGLE_WIDESCREEN("PlayerToggleWidescreen", PlaybackResult::isVideoPlayable);

    private final String label;
    /**
     * Read directly by PlayerActionRegistry, which adds an adapter for a constant only when this
     * test passes for the current result.
     */
    final Predicate<PlaybackResult> availability;

    PlayerAction(final String label) {
        this.label = label;
        // Constants built without a predicate get one that accepts every result, null included, so
        // they are always offered.
        availability = playbackResult -> true;
    }

    /**
     * Used by the zebra and widescreen constants with PlaybackResult::isVideoPlayable, so those
     * two are left out when the video cannot be played.
     */
    PlayerAction(final String label, Predicate<PlaybackResult> availability) {
        this.label = label;
        this.availability = availability;
    }

    /**
     * The registry passes this label as the name to its addAction.
     */
    public String getLabel() {
        return label;
    }
}
