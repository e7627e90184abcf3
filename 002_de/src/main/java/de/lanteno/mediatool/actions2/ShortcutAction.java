/*
 * Lists the player's keyboard-shortcut commands, each paired with a fixed hyphenated label.
 * ShortcutActionBinding switches on the constant to pick the Swing action that the shortcut runs.
 */
package de.lanteno.mediatool.actions2;

enum ShortcutAction {
    NEXT_KNOWN_POINT("next-known-point"),
    PREVIOUS_KNOWN_POINT("previous-known-point"),

    PLUS_5S("plus-5s"),
    MINUS_5S("minus-5s"),

    SET_MARKER("set-marker"),
    CLEAR_MARKER("clear-marker"),
    TOGGLE_MARKER("toggle-marker"),
    CREATE_OR_EDIT_MARKER("create-or-edit-marker"),

    SET_IN_POINT("set-in-point"),
    SET_OUT_POINT("set-out-point"),
    TOGGLE_SUBCLIP("toggle-subclip"),
    CLEAR_SUBCLIP("clear-subclip"),
    /**
     * The label word order here differs from the constant name, so code that looks up constants by
     * label must use the exact string.
     */
    CREATE_OR_EDIT_SUBCLIP("create-subclip-or-edit"),

    EXPORT_STILL_FRAME("export-still-frame"),

    PAUSE_RESUME("pause-resume"),
    PLAY_IN_TO_OUT("play-in-to-out"),
    TOGGLE_LOOP_MODE("toggle-loop-mode"),

    STEP_FORWARD("step-forward"),
    STEP_BACKWARD("step-backward"),
    GET_INFO("get-info"),

    EXIT_FULL_SCREEN("exit-fullscreen"),
    TOGGLE_FULL_SCREEN("toggle-fullscreen");

    /**
     * Label returned by getLabel; the binding does not use it when it picks an action.
     */
    private final String label;

    ShortcutAction(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
