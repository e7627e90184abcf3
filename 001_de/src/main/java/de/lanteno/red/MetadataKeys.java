/*
 * Holds the string keys under which clip metadata is looked up, each value being the constant's
 * name in lower case. Clip lookups such as metadataItemAsInt take one of these strings. The audio
 * export reads two of them, SAMPLERATE and SAMPLE_SIZE, to build its file header and log line.
 * printClipMetadata lists every key a clip actually carries through metadataItemKey, so this class
 * can be checked against a real clip.
 */
package de.lanteno.red;

/**
 * Metadata keys of R3D clips.
 */
public class MetadataKeys
{
    /**
     * Every key here is the constant name in lower case with underscores kept, so a key printed by
     * printClipMetadata can be matched to its constant by upper-casing it.
     */
    public static final String ANAMORPHIC_MODE = "anamorphic_mode";
    public static final String BRIGHTNESS = "brightness";
    /**
     * The acceleration keys come as an x, y and z triple, as the rotation keys further down do; a
     * caller that wants a vector reads all three.
     */
    public static final String CAMERA_ACCELERATION_X = "camera_acceleration_x";
    public static final String CAMERA_ACCELERATION_Y = "camera_acceleration_y";
    public static final String CAMERA_ACCELERATION_Z = "camera_acceleration_z";
    public static final String CAMERA_FIRMWARE_REVISION = "camera_firmware_revision";
    public static final String CAMERA_FIRMWARE_VERSION = "camera_firmware_version";
    public static final String CAMERA_ID = "camera_id";
    public static final String CAMERA_MODEL = "camera_model";
    public static final String CAMERA_MODEL_ID = "camera_model_id";
    public static final String CAMERA_NETWORK_NAME = "camera_network_name";
    public static final String CAMERA_PIN = "camera_pin";
    public static final String CAMERA_ROTATION_X = "camera_rotation_x";
    public static final String CAMERA_ROTATION_Y = "camera_rotation_y";
    public static final String CAMERA_ROTATION_Z = "camera_rotation_z";
    /**
     * The aspect ratio has a single-value key plus separate numerator and denominator keys, so a
     * caller can read either form; the frame rate keys further down follow the same three-key
     * pattern.
     */
    public static final String CLIP_ASPECT_RATIO = "clip_aspect_ratio";
    public static final String CLIP_ASPECT_RATIO_DENOMINATOR = "clip_aspect_ratio_denominator";
    public static final String CLIP_ASPECT_RATIO_NUMERATOR = "clip_aspect_ratio_numerator";
    public static final String CLIP_DEFAULT_COLOR_VERSION = "clip_default_color_version";
    public static final String CLIP_ID = "clip_id";
    public static final String CONTRAST = "contrast";
    public static final String CREATIVE_LUT = "creative_lut";
    public static final String DIGITAL_GAIN_BLUE = "digital_gain_blue";
    public static final String DIGITAL_GAIN_GREEN = "digital_gain_green";
    public static final String DIGITAL_GAIN_RED = "digital_gain_red";
    public static final String DROPPED_FRAME_COUNT = "dropped_frame_count";
    public static final String DRX = "drx";
    public static final String EXPOSURE_ADJUST = "exposure_adjust";
    public static final String EXPOSURE_COMPENSATION = "exposure_compensation";
    public static final String EXPOSURE_TIME = "exposure_time";
    public static final String FLIP_HORIZONTAL = "flip_horizontal";
    public static final String FLIP_VERTICAL = "flip_vertical";
    public static final String FLUT_CONTROL = "flut_control";
    public static final String FRAME_GUIDE_ENABLED = "frame_guide_enabled";
    public static final String FRAME_GUIDE_NAME = "frame_guide_name";
    /**
     * Each guide is a rectangle given by four keys: top-left x and y plus width and height. The
     * user action and user title guides below use the same four-key layout, each with its own
     * enabled key.
     */
    public static final String FRAME_GUIDE_TOPLEFT_X = "frame_guide_topleft_x";
    public static final String FRAME_GUIDE_TOPLEFT_Y = "frame_guide_topleft_y";
    public static final String FRAME_GUIDE_WIDTH = "frame_guide_width";
    public static final String FRAME_GUIDE_HEIGHT = "frame_guide_height";
    /**
     * The absolute and edge timecode keys appear both per frame and, further down, as start
     * values; printClipInfo reads timecodes through Clip methods rather than through these keys.
     */
    public static final String FRAME_ABSOLUTE_TIMECODE = "frame_absolute_timecode";
    public static final String FRAME_EDGE_TIMECODE = "frame_edge_timecode";
    /**
     * Key names alone do not say how a value is encoded; metadataItemAsInt is what
     * exportAudioTrack uses for integer keys, and metadataItemStringAt is what the listing uses
     * for any key.
     */
    public static final String FRAMERATE = "framerate";
    public static final String FRAMERATE_DENOMINATOR = "framerate_denominator";
    public static final String FRAMERATE_NUMERATOR = "framerate_numerator";
    public static final String GENLOCK_SETTING = "genlock_setting";
    public static final String GMT_DATE = "gmt_date";
    public static final String GMT_TIME = "gmt_time";
    public static final String HDR_MODE = "hdr_mode";
    public static final String HDR_STOPS_OVER = "hdr_stops_over";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String ISO = "iso";
    public static final String ISO_CALIBRATION_VERSION = "iso_calibration_version";
    public static final String JAMSYNC_SETTING = "jamsync_setting";
    /**
     * The aperture and focus distance keys each have a companion units key (lens_aperture_units,
     * lens_distance_units), which a caller reads to interpret the number.
     */
    public static final String LENS_APERTURE = "lens_aperture";
    public static final String LENS_APERTURE_UNITS = "lens_aperture_units";
    public static final String LENS_BRAND = "lens_brand";
    public static final String LENS_COOKE_I_STATIC = "lens_cooke_i_static";
    public static final String LENS_COOKE_I_DYNAMIC = "lens_cooke_i_dynamic";
    public static final String LENS_DISTANCE_UNITS = "lens_distance_units";
    public static final String LENS_FOCAL_LENGTH = "lens_focal_length";
    public static final String LENS_FOCUS_DISTANCE = "lens_focus_distance";
    public static final String LENS_FOCUS_DISTANCE_NEAR = "lens_focus_distance_near";
    public static final String LENS_FOCUS_DISTANCE_FAR = "lens_focus_distance_far";
    public static final String LENS_MOUNT = "lens_mount";
    public static final String LENS_NAME = "lens_name";
    public static final String LENS_OWNER = "lens_owner";
    public static final String LENS_SERIAL_NUMBER = "lens_serial_number";
    public static final String LINKED_CAMERA_SETUP = "linked_camera_setup";
    public static final String LOCAL_DATE = "local_date";
    public static final String LOCAL_TIME = "local_time";
    public static final String MEDIA_SERIAL_NUMBER = "media_serial_number";
    public static final String MONITOR_SHARPNESS = "monitor_sharpness";
    public static final String MOTION_MOUNT_ND_STOPS = "motion_mount_nd_stops";
    public static final String MOTION_MOUNT_SHUTTER_TYPE = "motion_mount_shutter_type";
    public static final String ORIGINAL_FILENAME = "original_filename";
    public static final String PIXEL_ASPECT_RATIO = "pixel_aspect_ratio";
    public static final String RECORD_FRAMERATE = "record_framerate";
    public static final String REDCODE = "redcode";
    /**
     * Three reel id keys exist side by side, the plain one, the full one and the eight-character
     * one, and each is read on its own.
     */
    public static final String REEL_ID = "reel_id";
    public static final String REEL_ID_FULL = "reel_id_full";
    public static final String REEL_ID_8_CHARACTER = "reel_id_8_character";
    public static final String RESOLUTION_FORMAT_NAME = "resolution_format_name";
    public static final String SATURATION = "saturation";
    public static final String SENSOR_ID = "sensor_id";
    public static final String SENSOR_NAME = "sensor_name";
    public static final String SENSOR_OLPF_INTERCHANGEABLE = "sensor_olpf_interchangeable";
    public static final String SENSOR_OLPF_NAME = "sensor_olpf_name";
    public static final String SENSOR_SENSITIVITY_ID = "sensor_sensitivity_id";
    public static final String SENSOR_SENSITIVITY_NAME = "sensor_sensitivity_name";
    public static final String SHADOW = "shadow";
    public static final String SHUTTER_DEGREES = "shutter_degrees";
    public static final String SHUTTER_FRACTIONS = "shutter_fractions";
    public static final String SHUTTER_PHASE_OFFSET = "shutter_phase_offset";
    public static final String START_ABSOLUTE_TIMECODE = "start_absolute_timecode";
    public static final String START_EDGE_TIMECODE = "start_edge_timecode";
    public static final String STEREO_SETUP = "stereo_setup";
    public static final String USER_ACTION_GUIDE_ENABLED = "user_action_guide_enabled";
    public static final String USER_ACTION_GUIDE_TOPLEFT_X = "user_action_guide_topleft_x";
    public static final String USER_ACTION_GUIDE_TOPLEFT_Y = "user_action_guide_topleft_y";
    public static final String USER_ACTION_GUIDE_WIDTH = "user_action_guide_width";
    public static final String USER_ACTION_GUIDE_HEIGHT = "user_action_guide_height";
    /**
     * The user curve is given as five points (black, low, mid, high, white), each with its own x
     * and y key, ten keys in all.
     */
    public static final String USER_CURVE_BLACK_X = "user_curve_black_x";
    public static final String USER_CURVE_BLACK_Y = "user_curve_black_y";
    public static final String USER_CURVE_LOW_X = "user_curve_low_x";
    public static final String USER_CURVE_LOW_Y = "user_curve_low_y";
    public static final String USER_CURVE_MID_X = "user_curve_mid_x";
    public static final String USER_CURVE_MID_Y = "user_curve_mid_y";
    public static final String USER_CURVE_HIGH_X = "user_curve_high_x";
    public static final String USER_CURVE_HIGH_Y = "user_curve_high_y";
    public static final String USER_CURVE_WHITE_X = "user_curve_white_x";
    public static final String USER_CURVE_WHITE_Y = "user_curve_white_y";
    public static final String USER_TIMECODE_PREFERENCE = "user_timecode_preference";
    public static final String USER_TITLE_GUIDE_ENABLED = "user_title_guide_enabled";
    public static final String USER_TITLE_GUIDE_TOPLEFT_X = "user_title_guide_topleft_x";
    public static final String USER_TITLE_GUIDE_TOPLEFT_Y = "user_title_guide_topleft_y";
    public static final String USER_TITLE_GUIDE_WIDTH = "user_title_guide_width";
    public static final String USER_TITLE_GUIDE_HEIGHT = "user_title_guide_height";
    // shot data
    public static final String USER_CAMERA_OPERATOR = "user_camera_operator";
    /**
     * The shot data keys starting at USER_CAMERA_OPERATOR all share the user_ prefix with the
     * guide and curve keys above; only the comment groups them.
     */
    public static final String USER_COPYRIGHT = "user_copyright";
    public static final String USER_DIRECTOR = "user_director";
    public static final String USER_DIRECTOR_OF_PHOTOGRAPHY = "user_director_of_photography";
    public static final String USER_LOCATION = "user_location";
    public static final String USER_PRODUCTION_NAME = "user_production_name";
    public static final String USER_SCENE = "user_scene";
    public static final String USER_SHOT = "user_shot";
    public static final String USER_TAKE = "user_take";
    public static final String USER_UNIT = "user_unit";
    /**
     * White balance is split into a kelvin key and a tint key, read separately.
     */
    public static final String WHITE_BALANCE_KELVIN = "white_balance_kelvin";
    public static final String WHITE_BALANCE_TINT = "white_balance_tint";
    // audio
    public static final String SAMPLERATE = "samplerate";
    public static final String CHANNEL_MASK = "channel_mask";
    /**
     * exportAudioTrack reads this key only to print the bits per sample; the samples it writes
     * take a fixed 4 bytes each, whatever this key returns.
     */
    public static final String SAMPLE_SIZE = "sample_size";
}
