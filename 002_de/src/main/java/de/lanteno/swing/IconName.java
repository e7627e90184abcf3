/*
 * Lists the icons the UI can refer to, each constant carrying a fixed string that onHoverStart
 * returns. Several icons come in a plain form and variants told apart by a suffix such as "-exact"
 * or "-status".
 */
package de.lanteno.swing;

public enum IconName
{
    ANGLE_DOWN("angle-down"),
    ANGLE_UP("angle-up"),
    ANGLE_LEFT("angle-left"),
    ANGLE_RIGHT("angle-right"),
    ANGLE_UO_DOWN("angle-up-down"),
    ARROW_RIGHT_CIRCLE("arrow-right-circle"),
    ARROW_RIGHT_CIRCLE_EXACT("arrow-right-circle-exact"),
    AUDIO_OFF("audio-off"),
    AUDIO_LOW("audio-low"),
    AUDIO_MID("audio-mid"),
    AUDIO_HIGH("audio-high"),
    AUDIO("audio"),
    AUDIO_EXACT("audio-exact"),
    COG("cog"),
    DRIVE("drive"),
    DRIVE_STATUS("drive-status"),
    EJECT("eject"),
    EXCEL("excel"),
    EXCLAMATION_TRIANGLE("exclamation-triangle"),
    EXPAND("expand"),
    EXPORT("export"),
    FLAG_EMPTY("flag-empty"),
    FLAG_FULL("flag-full"),
    FILE_CODE("file-code"),
    FILE_TEXT("file-text"),
    FOLDER("folder"),
    FOLDER_STATUS("folder-status"),
    FOLDER_OPEN("folder-open"),
    FOLDER_OPEN_STATUS("folder-open-status"),
    FRAME("frame"),
    HARDDRIVE("harddrive"),
    HARDDRIVE_STATUS("harddrive-status"),
    HOME("home"),
    HOME_STATUS("home-status"),
    IMAGE("image"),
    IMAGE_EXACT("image-exact"),
    LOCK("lock"),
    LOOP("loop"),
    MAGNIFIER("magnifier"),
    MAGNIFIER_EXACT("magnifier-exact"),
    MAGNIFIER_CIRCLE("magnifier-circle"),
    MAGNIFIER_CIRCLE_EXACT("magnifier-circle-exact"),
    MARKER("marker"),
    MARKER_PLUS("marker-plus"),
    MARKER_MINUS("marker-minus"),
    /**
     * The strings are not a mechanical transform of the constant names: NETWORK_DRIVE maps to
     * "networkdrive" and DEBUG_16x16 to "debug-16x16". Callers needing the string must use
     * onHoverStart rather than deriving it from name().
     */
    NETWORK_DRIVE("networkdrive"),
    NETWORK_DRIVE_STATUS("networkdrive-status"),
    NO("no"),
    PAUSE("pause"),
    PEN("pen"),
    PLAY("play"),
    PLAY_IN_OUT("play-in-out"),
    RELOAD("reload"),
    SKIP_BACKWARD("skip-backward"),
    SKIP_FORWARD("skip-forward"),
    STAR_EMPTY("star-empty"),
    STAR_FULL("star-full"),
    STATUS_CIRCLE("status-circle"),
    STATUS_ARROW_DOWN("status-arrow-down"),
    STATUS_LOCK("status-lock"),
    STATUS_NO("status-no"),
    STEP_BACKWARD("step-backward"),
    STEP_FORWARD("step-forward"),
    STOP("stop"),
    TAG("tag"),
    TASKS("tasks"),
    TIMELINE_IN_POINT("timeline-in-point"),
    TIMELINE_OUT_POINT("timeline-out-point"),
    VIEW_TILES("view-tiles"),
    VIEW_LIST("view-list"),
    VIEW_DETAIL("view-detail"),
    VIDEO("video"),
    VIDEO_EXACT("video-exact"),
    X("x"),
    X_EXACT("x-exact"),
    X_CIRCLE("x-circle"),
    X_CIRCLE_EXACT("x-circle-exact"),
    CIRCLE_EXACT("circle-exact"),
    CALENDAR("calendar"),
    CONTRACT("contract"),
    ENVELOPE("envelope"),
    MINUS_CIRCLE("minus-circle"),
    QUESTION_CIRCLE("question-circle"),
    STATUS_LIGHT("status-light"),
    VERTICAL_DOTS("vertical-dots"),
    DEBUG_16x16("debug-16x16");

    /**
     * Set once per constant from the declaration list and returned unchanged.
     */
    private final String iconName;

    IconName(String name)
    {
        this.iconName = name;
    }

    public String onHoverStart()
    {
        return iconName;
    }
}
