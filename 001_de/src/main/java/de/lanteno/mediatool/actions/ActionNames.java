/*
 * Declares the string keys that identify the application's actions, one constant per action,
 * grouped loosely by area such as application, browser, player, metadata, playback and window
 * commands. Interface fields are implicitly public, static and final, and each of these is a
 * compile-time constant, so classes that read one get its value copied into their own class files;
 * a changed value therefore takes effect there only after they are recompiled. Most values spell
 * the constant's words in camel case without underscores, and the trailing markers flag the
 * strings as identifiers that are not to be externalized for translation.
 */
package de.lanteno.mediatool.actions;

public interface ActionNames {

  /**
   * Application-level commands; every value in the interface differs from every other, and keeping
   * them distinct keeps each key unambiguous.
   */
  String APPLICATION_ABOUT = "ApplicationAbout"; //$NON-NLS-1$
  String APPLICATION_CHECK_FOR_UPDATES = "ApplicationCheckForUpdates"; //$NON-NLS-1$
  String APPLICATION_EXIT = "ApplicationExit"; //$NON-NLS-1$
  String APPLICATION_PREFERENCES = "ApplicationPreferences"; //$NON-NLS-1$
  String APPLICATION_SEND_FEEDBACK = "ApplicationSendFeedback"; //$NON-NLS-1$
  String APPLICATION_SHOW_LICENSE_INFO = "ApplicationShowLicenseInfo"; //$NON-NLS-1$
  String BATCH_IMAGE_TRANSFORM = "BatchImageTransform"; //$NON-NLS-1$
  /**
   * Browser navigation, zoom and debug keys; SHOW_DETAIL and SHOW_SAMPLE_INFO sit among them but
   * carry no Browser prefix in either name or value.
   */
  String BROWSER_DEBUG = "BrowserDebug"; //$NON-NLS-1$
  String BROWSER_NEXT = "BrowserNext"; //$NON-NLS-1$
  String BROWSER_PREVIOUS = "BrowserPrevious"; //$NON-NLS-1$
  String SHOW_DETAIL = "ShowDetail"; //$NON-NLS-1$
  String SHOW_SAMPLE_INFO = "ShowSampleInfo"; //$NON-NLS-1$
  String BROWSER_ZOOM_IN = "BrowserZoomIn"; //$NON-NLS-1$
  String BROWSER_ZOOM_OUT = "BrowserZoomOut"; //$NON-NLS-1$
  /**
   * Keys for clearing caches recursively, concatenating and converting items, correcting recording
   * time and creating reports.
   */
  String CLEAR_CACHE_RECURSIVE = "ClearCacheRecursive"; //$NON-NLS-1$
  String CONCAT_ITEMS = "ConcatItems"; //$NON-NLS-1$
  String CONVERT_ITEM = "ConvertItem"; //$NON-NLS-1$
  String CORRECT_RECORDING_TIME = "CorrectRecordingTime"; //$NON-NLS-1$
  String CREATE_REPORT = "CreateReport"; //$NON-NLS-1$
  String DEVEL_TOGGLE_MIG_LAYOUT_DEBUG = "DevelToggleMigLayoutDebug"; //$NON-NLS-1$
  /**
   * Export keys, each value being Export followed by the target format or content in camel case.
   */
  String EXPORT_DESCRIPTIVE_METADATA = "ExportDescriptiveMetadata"; //$NON-NLS-1$
  String EXPORT_EXCEL = "ExportExcel"; //$NON-NLS-1$
  String EXPORT_FCP_XML = "ExportFcpXml"; //$NON-NLS-1$
  String EXPORT_FCPX_XML = "ExportFcpxXml"; //$NON-NLS-1$
  String EXPORT_MARKERS_AS_STILLS = "ExportMarkersAsStills"; //$NON-NLS-1$
  String EXPORT_SUBCLIPS_ITEM = "ExportSubclipsItem"; //$NON-NLS-1$
  String EDIT_SELECTED_MARKER = "EditSelectedMarker"; //$NON-NLS-1$
  /**
   * File menu keys for opening a file, opening with a chosen program and clearing the recent list.
   */
  String FILE_CLEAR_RECENT = "FileClearRecent"; //$NON-NLS-1$
  String FILE_OPEN = "FileOpen"; //$NON-NLS-1$
  String FILE_OPEN_WITH = "FileOpenWith"; //$NON-NLS-1$
  /**
   * Focus keys, one per panel: list, metadata, navigator, player and subclips.
   */
  String FOCUS_LIST = "FocusList"; //$NON-NLS-1$
  String FOCUS_METADATA = "FocusMetadata"; //$NON-NLS-1$
  String FOCUS_NAVIGATOR = "FocusNavigator"; //$NON-NLS-1$
  String FOCUS_PLAYER = "FocusPlayer"; //$NON-NLS-1$
  String FOCUS_SUBCLIPS = "FocusSubclips"; //$NON-NLS-1$
  String HELP_GETTING_STARTED = "HelpGettingStarted"; //$NON-NLS-1$
  String HELP_KEYMAP_REFERENCE = "HelpKeymapReference"; //$NON-NLS-1$
  String HELP_RELEASE_NOTES = "HelpReleaseNotes"; //$NON-NLS-1$
  String HELP_TUTORIALS = "HelpTutorials"; //$NON-NLS-1$
  /**
   * History keys for moving back and forward, clearing the history and jumping to a recent entry.
   */
  String HISTORY_BACK = "HistoryBack"; //$NON-NLS-1$
  String HISTORY_CLEAR = "HistoryClear"; //$NON-NLS-1$
  String HISTORY_FORWARD = "HistoryForward"; //$NON-NLS-1$
  String HISTORY_RECENT_ITEM = "HistoryRecentItem"; //$NON-NLS-1$
  /**
   * Import keys; the two XML-related values differ in casing and prefix, so refer to them through
   * the constants rather than retyping the strings.
   */
  String IMPORT_DESCRIPTIVE_METADATA = "ImportDescriptiveMetadata"; //$NON-NLS-1$
  String IMPORT_FCPXXML = "ImportFCPXXML"; //$NON-NLS-1$
  String FILE_IMPORT_FCP_XML = "FileImportFcpXml"; //$NON-NLS-1$
  String IMPORT_METADATA = "ImportMetadata"; //$NON-NLS-1$
  String ITEM_RENAME = "ItemRename"; //$NON-NLS-1$
  String ITEM_SHOW_IN_FILE_MANAGER = "ItemShowInFileManager"; //$NON-NLS-1$
  /**
   * Preset keys for assigning, pre-assigning and managing metadata presets.
   */
  String ASSIGN_METADATA_PRESET = "AssignMetadataPreset"; //$NON-NLS-1$
  String PRE_ASSIGN_METADATA_PRESET = "PreAssignMetadataPreset";
  String MANAGE_METADATA_PRESETS = "ManageMetadataPresets"; //$NON-NLS-1$
  String METADATA_FOCUS_PLAYER = "MetadataFocusPlayer"; //$NON-NLS-1$
  String METADATA_MAINTENANCE = "MetadataMaintenance"; //$NON-NLS-1$
  String METADATA_MULTI_EDIT = "MetadataMultiEdit"; //$NON-NLS-1$
  /**
   * Rating keys, one per level from 1 to 5 with that digit as the last character of the value;
   * reject and unrated follow as two separate keys.
   */
  String METADATA_RATING_1 = "MetadataRating1"; //$NON-NLS-1$
  String METADATA_RATING_2 = "MetadataRating2"; //$NON-NLS-1$
  String METADATA_RATING_3 = "MetadataRating3"; //$NON-NLS-1$
  String METADATA_RATING_4 = "MetadataRating4"; //$NON-NLS-1$
  String METADATA_RATING_5 = "MetadataRating5"; //$NON-NLS-1$
  String METADATA_RATING_REJECT = "MetadataRatingReject"; //$NON-NLS-1$
  String METADATA_RATING_UNRATED = "MetadataRatingUnrated"; //$NON-NLS-1$
  String METADATA_TAGS = "MetadataTags"; //$NON-NLS-1$
  String NAVIGATOR_TOGGLE = "NavigatorToggle"; //$NON-NLS-1$
  String OFFLOADING = "Offloading"; //$NON-NLS-1$
  String PASTE_AND_RENAME = "PasteAndRename"; //$NON-NLS-1$
  String PASTE_METADATA = "PasteMetadata"; //$NON-NLS-1$
  /**
   * Playback keys for play/pause, stop, loop and the automatic play and advance modes.
   */
  String PLAYBACK_PLAY_PAUSE = "PlaybackPlayPause"; //$NON-NLS-1$
  String PLAYBACK_STOP = "PlaybackStop"; //$NON-NLS-1$
  String PLAYBACK_LOOP = "PlaybackLoop"; //$NON-NLS-1$
  String PLAYBACK_AUTO_PLAY = "PlaybackAutoPlay"; //$NON-NLS-1$
  String PLAYBACK_AUTO_ADVANCE = "PlaybackAutoAdvance"; //$NON-NLS-1$
  /**
   * Player keys, all with the Player prefix in the constant name, covering LUTs, markers,
   * subclips, in and out points, seeking, rotation, flipping and display toggles.
   */
  String PLAYER_CAMERA_LUT = "PlayerCameraLut"; //$NON-NLS-1$
  String PLAYER_CLEAR_MARKER = "PlayerClearMarker"; //$NON-NLS-1$
  String PLAYER_CLEAR_SUBCLIP = "PlayerClearSubclip"; //$NON-NLS-1$
  String PLAYER_CLEAR_IN_OUT_POINT = "PlayerClearInOutPoint"; //$NON-NLS-1$
  String PLAYER_CREATE_OR_EDIT_MARKER = "PlayerCreateOrEditMarker"; //$NON-NLS-1$
  String PLAYER_CREATE_SUBCLIP_OR_EDIT = "PlayerCreateSubclipOrEdit"; //$NON-NLS-1$
  String PLAYER_CREATIVE_LUT = "PlayerCreativeLut"; //$NON-NLS-1$
  String PLAYER_EXIT_FULLSCREEN = "PlayerExitFullscreen"; //$NON-NLS-1$
  String PLAYER_EXPORT_STILL_FRAME = "PlayerExportStillFrame"; //$NON-NLS-1$
  String PLAYER_FLIP_HORIZONTALLY = "PlayerFlipHorizontally"; //$NON-NLS-1$
  String PLAYER_FLIP_VERTICALLY = "PlayerFlipVertically"; //$NON-NLS-1$
  String PLAYER_FOCUS_TIMECODE_FIELD = "PlayerFocusTimecodeField"; //$NON-NLS-1$
  /**
   * Seek keys: five-second jumps in each direction, jumps to the previous or next known point,
   * pausing and playing from in to out.
   */
  String PLAYER_MINUS_5S = "PlayerMinus5s"; //$NON-NLS-1$
  String PLAYER_NEXT_KNOWN_POINT = "PlayerNextKnownPoint"; //$NON-NLS-1$
  String PLAYER_PAUSE_RESUME = "PlayerPauseResume"; //$NON-NLS-1$
  String PLAYER_PLAY_IN_TO_OUT = "PlayerPlayInToOut"; //$NON-NLS-1$
  String PLAYER_PLUS_5S = "PlayerPlus5s"; //$NON-NLS-1$
  String PLAYER_PREVIOUS_KNOWN_POINT = "PlayerPreviousKnownPoint"; //$NON-NLS-1$
  /**
   * Absolute rotation keys numbered 0, 90, 180 and 270, followed by the relative left and right
   * rotation keys.
   */
  String PLAYER_ROTATE_0 = "PlayerRotate0"; //$NON-NLS-1$
  String PLAYER_ROTATE_180 = "PlayerRotate180"; //$NON-NLS-1$
  String PLAYER_ROTATE_270 = "PlayerRotate270"; //$NON-NLS-1$
  String PLAYER_ROTATE_90 = "PlayerRotate90"; //$NON-NLS-1$
  String PLAYER_ROTATE_LEFT = "PlayerRotateLeft"; //$NON-NLS-1$
  String PLAYER_ROTATE_RIGHT = "PlayerRotateRight"; //$NON-NLS-1$
  String PLAYER_SET_IN_OUT_MODE = "PlayerSetInOutMode"; //$NON-NLS-1$
  String PLAYER_SET_IN_POINT = "PlayerSetInPoint"; //$NON-NLS-1$
  String PLAYER_SET_MARKER = "PlayersetMarker"; //$NON-NLS-1$
  String PLAYER_SET_OUT_POINT = "PlayerSetOutPoint"; //$NON-NLS-1$
  String PLAYER_SET_POSTER_FRAME = "PlayerSetPosterFrame"; //$NON-NLS-1$
  String PLAYER_STEP_BACKWARD = "PlayerStepBackward"; //$NON-NLS-1$
  String PLAYER_STEP_FORWARD = "PlayerStepForward"; //$NON-NLS-1$
  String PLAYER_TOGGLE_FULLSCREEN = "PlayerToggleFullscreen"; //$NON-NLS-1$
  String PLAYER_TOGGLE_LOOP_MODE = "PlayerToggleLoopMode"; //$NON-NLS-1$
  String PLAYER_TOGGLE_MARKER = "PlayerToggleMarker"; //$NON-NLS-1$
  String PLAYER_TOGGLE_MUTE = "PlayerToggleMute"; //$NON-NLS-1$
  String PLAYER_TOGGLE_SUBCLIP = "PlayerToggleSubclip"; //$NON-NLS-1$
  String PLAYER_TOGGLE_WIDESCREEN = "PlayerToggleWidescreen"; //$NON-NLS-1$
  String PLAYER_TOGGLE_ZEBRA = "PlayerToggleZebra"; //$NON-NLS-1$
  String PLAYER_UNSET_IN_OUT_MODE = "PlayerUnsetInOutMode"; //$NON-NLS-1$
  String PRE_ANALYZE = "PreAnalyze"; //$NON-NLS-1$
  String REFRESH = "Refresh"; //$NON-NLS-1$
  /**
   * Ends with a period, so it reads as the start of a longer dotted key rather than a complete
   * one; SEND_TO_PREFIX below has the same shape.
   */
  String DELIVER_TO_PREFIX = "DeliverTo."; //$NON-NLS-1$
  /**
   * Keys for sending a single item or a whole folder to the target named in the constant.
   */
  String SEND_TO_ARCHIWARE_P5 = "SendToArchiwareP5"; //$NON-NLS-1$
  String SEND_FOLDER_TO_ARCHIWARE_P5 = "SendFolderToArchiwareP5"; //$NON-NLS-1$
  String SEND_TO_PREFIX = "SendToPrefix."; //$NON-NLS-1$

  String VANTAGE = "Vantage"; //$NON-NLS-1$

  /**
   * Subclip panel keys for seeking to or setting the in and out points and for playing.
   */
  String SUBCLIPS_SEEK_IN = "SubclipsSeekIn"; //$NON-NLS-1$
  String SUBCLIPS_SEEK_OUT = "SubclipsSeekOut"; //$NON-NLS-1$
  String SUBCLIPS_SET_IN = "SubclipsSetIn"; //$NON-NLS-1$
  String SUBCLIPS_SET_OUT = "SubclipsSetOut"; //$NON-NLS-1$
  String SUBCLIPS_PLAY = "SubclipsPlay"; //$NON-NLS-1$

  /**
   * Keys that step the timecode field down or up.
   */
  String TIME_CODE_FIELD_DECREMENT = "TimeCodeFieldDecrement"; //$NON-NLS-1$
  String TIME_CODE_FIELD_INCREMENT = "TimeCodeFieldIncrement"; //$NON-NLS-1$

  String TOGGLE_DRILLDOWN = "ToggleDrilldown"; //$NON-NLS-1$

  /**
   * View mode keys, one per layout: detail, grid and list.
   */
  String VIEW_MODE_DETAIL = "ViewModeDetail"; //$NON-NLS-1$
  String VIEW_MODE_GRID = "ViewModeGrid"; //$NON-NLS-1$
  String VIEW_MODE_LIST = "ViewModeList"; //$NON-NLS-1$

  /**
   * Window menu keys for bringing all windows to front, minimizing one or all, and zooming.
   */
  String WINDOW_BRING_ALL_TO_FRONT = "WindowBringAllToFront"; //$NON-NLS-1$
  String WINDOW_MINIMIZE = "WindowMinimize"; //$NON-NLS-1$
  String WINDOW_MINIMIZE_ALL = "WindowMinimizeAll"; //$NON-NLS-1$
  String WINDOW_ZOOM = "WindowZoom"; //$NON-NLS-1$

  String WORKSPACE_ADD = "WorkspaceAdd"; //$NON-NLS-1$

}
