/*
 * Holds the string identifiers for the application's actions, one constant per action, with no
 * behaviour of its own. Interface fields are implicitly public static final, and each is
 * initialised with a string literal, so these are compile-time constants that the compiler copies
 * into every class that reads them. After changing a value, recompile every user, or it keeps the
 * old text. No two fields here share a value.
 */
package de.lanteno.mediatool.actions;

public interface ActionIds {

	/**
	 * Most values are the field name with its first letter upper-cased, as applicationAbout
	 * becomes ApplicationAbout. Several differ in letter case or punctuation, so copy the value
	 * itself rather than rebuilding it from the field name.
	 */
	String applicationAbout = "ApplicationAbout";
	String applicationCheckForUpdates = "ApplicationCheckForUpdates";
	String applicationExit = "ApplicationExit";
	String applicationPreferences = "ApplicationPreferences";
	String applicationSendFeedback = "ApplicationSendFeedback";
	String applicationShowLicenseInfo = "ApplicationShowLicenseInfo";
	String batchImageTransform = "BatchImageTransform";
	String browserDebug = "BrowserDebug";
	String browserNext = "BrowserNext";
	String browserPrevious = "BrowserPrevious";
	/**
	 * showDetail and viewModeDetail hold different values despite their similar names, so they are
	 * never equal.
	 */
	String showDetail = "ShowDetail";
	String showSampleInfo = "ShowSampleInfo";
	String browserZoomIn = "BrowserZoomIn";
	String browserZoomOut = "BrowserZoomOut";
	String clearCacheRecursive = "ClearCacheRecursive";
	String concatItems = "ConcatItems";
	String convertItem = "ConvertItem";
	String correctRecordingTime = "CorrectRecordingTime";
	String createReport = "CreateReport";
	String develToggleMigLayoutDebug = "DevelToggleMigLayoutDebug";
	/**
	 * The value's upper-case ALE departs from the field name's Ale.
	 */
	String exportAle = "ExportALE";
	String exportDescriptiveMetadata = "ExportDescriptiveMetadata";
	String exportExcel = "ExportExcel";
	/**
	 * This value and the next differ only by the x after Fcp, so a one-letter slip picks the other
	 * constant instead of failing to compile.
	 */
	String exportFcpXml = "ExportFcpXml";
	String exportFcpxXml = "ExportFcpxXml";
	String exportMarkersAsStills = "ExportMarkersAsStills";
	String exportSubclipsItem = "ExportSubclipsItem";
	String editSelectedMarker = "EditSelectedMarker";
	String findDanglingMetadata = "FindDanglingMetadata";
	String fileClearRecent = "FileClearRecent";
	String fileOpen = "FileOpen";
	String fileOpenWith = "FileOpenWith";
	String focusList = "FocusList";
	String focusMetadata = "FocusMetadata";
	String focusNavigator = "FocusNavigator";
	String focusPlayer = "FocusPlayer";
	String focusSubclips = "FocusSubclips";
	String helpGettingStarted = "HelpGettingStarted";
	String helpKeymapReference = "HelpKeymapReference";
	String helpReleaseNotes = "HelpReleaseNotes";
	String helpTutorials = "HelpTutorials";
	String historyBack = "HistoryBack";
	String historyClear = "HistoryClear";
	String historyForward = "HistoryForward";
	String historyRecentItem = "HistoryRecentItem";
	String importDescriptiveMetadata = "ImportDescriptiveMetadata";
	/**
	 * The value is upper-cased differently from its field. It is also distinct from
	 * fileImportFcpXml on the next line, which carries a File prefix and no x.
	 */
	String importFcpxXml = "ImportFCPXXML";
	String fileImportFcpXml  = "FileImportFcpXml";
	String importMetadata = "ImportMetadata";
	String itemRename = "ItemRename";
	String itemShowInFileManager = "ItemShowInFileManager";
	String assignMetadataPreset = "AssignMetadataPreset";
	String preAssignMetadataPreset = "PreAssignMetadataPreset";
	String manageMetadataPresets = "ManageMetadataPresets";
	String metadataFocusPlayer = "MetadataFocusPlayer";
	String metadataMaintenance = "MetadataMaintenance";
	String metadataMultiEdit = "MetadataMultiEdit";
	/**
	 * The rating ids run from 1 to 5 and then add Reject and Unrated as separate values; there is
	 * no numeric id for zero.
	 */
	String metadataRating1 = "MetadataRating1";
	String metadataRating2 = "MetadataRating2";
	String metadataRating3 = "MetadataRating3";
	String metadataRating4 = "MetadataRating4";
	String metadataRating5 = "MetadataRating5";
	String metadataRatingReject = "MetadataRatingReject";
	String metadataRatingUnrated = "MetadataRatingUnrated";
	String metadataTags = "MetadataTags";
	String navigatorToggle = "NavigatorToggle";
	String offloading = "Offloading";
	String pasteAndRename = "PasteAndRename";
	String pasteMetadata = "PasteMetadata";
	String playbackPlayPause = "PlaybackPlayPause";
	String playbackStop = "PlaybackStop";
	/**
	 * playbackLoop and playerToggleLoopMode are separate values, as are playbackPlayPause and
	 * playerPauseResume.
	 */
	String playbackLoop = "PlaybackLoop";
	String playbackAutoPlay = "PlaybackAutoPlay";
	String playbackAutoAdvance = "PlaybackAutoAdvance";
	String playerCameraLut = "PlayerCameraLut";
	String playerClearMarker = "PlayerClearMarker";
	String playerClearSubclip = "PlayerClearSubclip";
	String playerClearInOutPoint = "PlayerClearInOutPoint";
	String playerCreateOrEditMarker = "PlayerCreateOrEditMarker";
	String playerCreateSubclipOrEdit = "PlayerCreateSubclipOrEdit";
	String playerCreativeLut = "PlayerCreativeLut";
	String playerExitFullscreen = "PlayerExitFullscreen";
	String playerExportStillFrame = "PlayerExportStillFrame";
	String playerFlipHorizontally = "PlayerFlipHorizontally";
	String playerFlipVertically = "PlayerFlipVertically";
	String playerFocusTimecodeField = "PlayerFocusTimecodeField";
	String playerMinus5s = "PlayerMinus5s";
	String playerNextKnownPoint = "PlayerNextKnownPoint";
	String playerPauseResume = "PlayerPauseResume";
	String playerPlayInToOut = "PlayerPlayInToOut";
	String playerPlus5s = "PlayerPlus5s";
	String playerPreviousKnownPoint = "PlayerPreviousKnownPoint";
	/**
	 * The four angle ids are declared in the order 0, 180, 270, 90; as plain constants, their
	 * order has no effect.
	 */
	String playerRotate0 = "PlayerRotate0";
	String playerRotate180 = "PlayerRotate180";
	String playerRotate270 = "PlayerRotate270";
	String playerRotate90 = "PlayerRotate90";
	String playerRotateLeft ="PlayerRotateLeft";
	String playerRotateRight = "PlayerRotateRight";
	String playerSetInOutMode = "PlayerSetInOutMode";
	String playerSetInPoint = "PlayerSetInPoint";
	String playerSetMarker = "PlayersetMarker";
	String playerSetOutPoint = "PlayerSetOutPoint";
	String playerSetPosterFrame = "PlayerSetPosterFrame";
	String playerStepBackward = "PlayerStepBackward";
	String playerStepForward = "PlayerStepForward";
	String playerToggleFullscreen = "PlayerToggleFullscreen";
	String playerToggleLoopMode = "PlayerToggleLoopMode";
	String playerToggleMarker = "PlayerToggleMarker";
	String playerToggleMute = "PlayerToggleMute";
	String playerToggleSubclip = "PlayerToggleSubclip";
	String playerToggleWidescreen = "PlayerToggleWidescreen";
	String playerToggleZebra = "PlayerToggleZebra";
	String playerUnsetInOutMode = "PlayerUnsetInOutMode";
	String preAnalyzeAction = "PreAnalyzeAction";
	String refresh = "Refresh";
	/**
	 * Only this value and sendToPrefix end with a period, and the period is part of the string.
	 */
	String deliverTo = "DeliverTo.";
	String sendToArchiwareP5 = "SendToArchiwareP5";
	String sendFolderToArchiwareP5 = "SendFolderToArchiwareP5";
	String sendToPrefix = "SendToPrefix.";
	String vantage = "Vantage";
	String slideshowNext = "SlideshowNext";
	String slideshowPrevious = "SlideshowPrevious";
	String subclipsSeekIn = "SubclipsSeekIn";
	String subclipsSeekOut = "SubclipsSeekOut";
	String subclipsSetIn = "SubclipsSetIn";
	String subclipsSetOut = "SubclipsSetOut";
	String subclipsPlay = "SubclipsPlay";
	String timeCodeFieldDecrement = "TimeCodeFieldDecrement";
	String timeCodeFieldIncrement = "TimeCodeFieldIncrement";
	String toggleDrilldown = "ToggleDrilldown";
	String viewModeDetail = "ViewModeDetail";
	String viewModeGrid = "ViewModeGrid";
	String viewModeList = "ViewModeList";
	String windowBringAllToFront = "WindowBringAllToFront";
	String windowMinimize = "WindowMinimize";
	String windowMinimizeAll = "WindowMinimizeAll";
	String windowZoom = "WindowZoom";
	String workspaceAdd = "WorkspaceAdd";
}
