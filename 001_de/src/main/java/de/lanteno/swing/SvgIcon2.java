package de.lanteno.swing;

import java.util.Locale;

/**
 * The SVG icons of the user interface. The key of an icon is its name in lower case with dashes,
 * e.g. EXCLAMATION_TRIANGLE is "exclamation-triangle", the id that {@link SwingResources#getIcon}
 * looks up.
 */
public enum SvgIcon2 {
    ANGLE_DOWN,
    ANGLE_LEFT,
    ANGLE_RIGHT,
    ANGLE_UP,
    ANGLE_UP_DOWN,
    ARROW_RIGHT_CIRCLE,
    ARROW_RIGHT_CIRCLE_EXACT,
    AUDIO,
    AUDIO_HIGH,
    AUDIO_LOW,
    AUDIO_MID,
    AUDIO_OFF,
    CALENDAR,
    CONTRACT,
    DRIVE,
    DRIVE_STATUS,
    ENVELOPE,
    EXCLAMATION_TRIANGLE,
    EXPAND,
    FILE_TEXT,
    FOLDER,
    FOLDER_OPEN,
    FOLDER_OPEN_STATUS,
    FOLDER_STATUS,
    FRAME,
    HARDDRIVE,
    HARDDRIVE_STATUS,
    HOME,
    HOME_STATUS,
    IMAGE,
    LOOP,
    MAGNIFIER_CIRCLE,
    MAGNIFIER_EXACT,
    MARKER,
    MARKER_MINUS,
    MARKER_PLUS,
    MINUS_CIRCLE,
    NETWORK_DRIVE,
    NETWORK_DRIVE_STATUS,
    NO,
    PAUSE,
    PEN,
    PLAY,
    PLAY_IN_OUT,
    QUESTION_CIRCLE,
    RELOAD,
    SKIP_BACKWARD,
    SKIP_FORWARD,
    STAR_EMPTY,
    STAR_FULL,
    STATUS_ARROW_DOWN,
    STATUS_LIGHT,
    STATUS_LOCK,
    STATUS_NO,
    STEP_BACKWARD,
    STEP_FORWARD,
    STOP,
    TAG,
    TASKS,
    TIMELINE_IN_POINT,
    TIMELINE_OUT_POINT,
    VERTICAL_DOTS,
    VIDEO,
    VIEW_DETAIL,
    VIEW_LIST,
    VIEW_TILES,
    X,
    X_CIRCLE,
    X_CIRCLE_EXACT;

    private final String key = name().toLowerCase(Locale.ROOT).replace('_', '-');

    /** @return the icon id */
    public String getKey() {
        return key;
    }

    /** @return the icon id, as the resource lookups take it */
    public String getPath() {
        return key;
    }
}
