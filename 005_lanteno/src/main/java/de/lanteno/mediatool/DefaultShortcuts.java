/*
 * Builds the built-in keymap named "Default", which binds action IDs to key stroke strings. The
 * constructor picks one of two fixed tables: a Command-key (meta) set on Mac and a Ctrl-based set
 * elsewhere. It feeds every entry through addShortcut, which parses the string into a
 * KeyStrokeBinding and adds it to the inherited Keymap. An action may get several strokes, and one
 * stroke may go to several actions, such as ESCAPE or the arrow keys; nothing here checks for such
 * overlaps. A string that fails to parse is logged and skipped, so the remaining bindings still
 * load.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.services.SendToTarget;
import de.lanteno.platform.Platform;
import de.lanteno.shortcuts.keymap.Binding;
import de.lanteno.shortcuts.keymap.KeyStrokeBinding;
import de.lanteno.shortcuts.keymap.Keymap;

import java.awt.im.InputContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so only this package can build it; each instance runs its whole table in the
 * constructor, so the platform and input-locale checks see the state at that moment.
 */
class DefaultShortcuts extends Keymap {
	
	/**
	 * Used only by addShortcut, to report strings that could not be turned into a binding.
	 */
	private static final Logger log = LoggerFactory.getLogger(DefaultShortcuts.class);
	
	/**
	 * The platform is checked once here, so one instance holds only one platform's table and the
	 * two sets never mix.
	 */
	DefaultShortcuts() {
		super("Default");
		if (Platform.isMac()) {
			addMacShortcuts();
		} else {
			addNonMacShortcuts();
		}
	}
	
	/**
	 * Table for every platform that is not Mac. Strings name the modifiers first and the key last,
	 * as in "control shift Z"; a "pressed" or "released" word before the key names that phase of
	 * the key event.
	 */
	private void addNonMacShortcuts() {
		addShortcut("Add", "ctrl N");
		addShortcut("CloseDialog", "alt F4");
		addShortcut("CloseDialog", "control W");
		addShortcut("CloseDialog", "ESCAPE");
		addShortcut("CloseWindow", "alt F4");
		addShortcut("CloseWindow", "control W");
		addShortcut("Copy", "control C");
		addShortcut("Cut", "control X");
		addShortcut("Delete", "DELETE");
		addShortcut("Paste", "control V");
		// Redo gets both common conventions, Ctrl+Shift+Z and Ctrl+Y, so either works.
		addShortcut("Redo", "control shift Z");
		addShortcut("Redo", "control Y");
		addShortcut("SelectAll", "control A");
		addShortcut("Undo", "control Z");
		// Alt+F4 also goes to CloseDialog and CloseWindow above; ApplicationExit additionally gets
		// Ctrl+Q.
		addShortcut("ApplicationExit", "alt F4");
		addShortcut("ApplicationExit", "control Q");
		addShortcut("AssignMetadataPreset", "ctrl shift A");
		addShortcut("BrowserDebug", "control alt shift D");
		addShortcut("BrowserNext", "control RIGHT");
		addShortcut("BrowserPrevious", "control LEFT");
		addShortcut("ShowDetail", "space");
		addShortcut("ShowSampleInfo", "control alt shift I");
		// Zoom in is bound three ways: the keypad plus (ADD), the = key and a layout's own plus
		// key. Zoom out likewise takes both the main MINUS and the keypad SUBTRACT.
		addShortcut("BrowserZoomIn", "control ADD");
		addShortcut("BrowserZoomIn", "control EQUALS");
		addShortcut("BrowserZoomIn", "control PLUS");
		addShortcut("BrowserZoomOut", "control MINUS");
		addShortcut("BrowserZoomOut", "control SUBTRACT");
		addShortcut("ConvertItem.recent.0", "control E");
		addShortcut("ExportSubclipsItem.recent.0", "control U");
		addShortcut("CreateReport", "control shift I");
		addShortcut("DevelToggleMigLayoutDebug", "control alt shift M");
		addShortcut("ExportExcel", "control shift X");
		addShortcut("EditSelectedMarker", "alt ENTER");
		addShortcut("FileOpen", "control O");
		addShortcut("FileOpenWith.default", "alt shift O");
		addShortcut("FocusList", "control alt L");
		addShortcut("FocusMetadata", "control alt M");
		addShortcut("FocusNavigator", "control alt N");
		addShortcut("FocusPlayer", "control alt P");
		addShortcut("FocusSubclips", "control alt S");
		addShortcut("HistoryBack", "alt LEFT");
		addShortcut("HistoryForward", "alt RIGHT");
		addShortcut("ItemRename", "F2");
		addShortcut("ItemShowInFileManager", "control shift R");
		addShortcut("MetadataMultiEdit", "control shift M");
		// Each rating is bound to both the top-row digit and the matching keypad digit, so 1 and
		// NUMPAD1 both reach MetadataRating1. Reject and unrated follow the same pairing with
		// MINUS/SUBTRACT and 0/NUMPAD0.
		addShortcut("MetadataRating1", "1");
		addShortcut("MetadataRating1", "NUMPAD1");
		addShortcut("MetadataRating2", "2");
		addShortcut("MetadataRating2", "NUMPAD2");
		addShortcut("MetadataRating3", "3");
		addShortcut("MetadataRating3", "NUMPAD3");
		addShortcut("MetadataRating4", "4");
		addShortcut("MetadataRating4", "NUMPAD4");
		addShortcut("MetadataRating5", "5");
		addShortcut("MetadataRating5", "NUMPAD5");
		addShortcut("MetadataRatingReject", "MINUS");
		addShortcut("MetadataRatingReject", "SUBTRACT");
		addShortcut("MetadataRatingUnrated", "0");
		addShortcut("MetadataRatingUnrated", "NUMPAD0");
		addShortcut("MetadataTags", "control shift T");
		addShortcut("NavigatorToggle", "control N");
		addShortcut("Offloading", "control shift C");
		addShortcut("PasteAndRename", "control shift V");
		addShortcut("PasteMetadata", "control alt V");
		addShortcut("PlaybackPlayPause", "control P");
		addShortcut("PlaybackStop", "control PERIOD");
		addShortcut("PlaybackLoop", "control L");
		addShortcut("PlayerClearInOutPoint", "alt X");
		addShortcut("PlayerClearInPoint", "alt I");
		addShortcut("PlayerClearOutPoint", "alt O");
		addShortcut("PlayerClearMarker", "alt M");
		addShortcut("PlayerClearSubclip", "alt S");
		addShortcut("PlayerCreateOrEditMarker", "M");
		addShortcut("PlayerCreateSubclipOrEdit", "S");
		addShortcut("PlayerExitFullscreen", "ESCAPE");
		addShortcut("PlayerExportStillFrame", "control shift E");
		addShortcut("PlayerFocusTimecodeField", "alt P");
		// J, K and L sit side by side for the Minus5s, PauseResume and Plus5s actions, and each
		// also has a second stroke (shift+arrow or SPACE).
		addShortcut("PlayerMinus5s", "J");
		addShortcut("PlayerMinus5s", "shift LEFT");
		addShortcut("PlayerNextKnownPoint", "DOWN");
		addShortcut("PlayerPauseResume", "K");
		addShortcut("PlayerPauseResume", "SPACE");
		addShortcut("PlayerPlayInToOut", "control SPACE");
		addShortcut("PlayerPlayInToOut", "control alt pressed SPACE");
		addShortcut("PlayerPlus5s", "L");
		addShortcut("PlayerPlus5s", "shift RIGHT");
		addShortcut("PlayerPreviousKnownPoint", "UP");
		addShortcut("PlayerRotateLeft", "control alt R");
		addShortcut("PlayerRotateRight", "control R");
		// The in/out mode follows a held modifier: pressing Ctrl, with or without Alt, fires
		// PlayerSetInOutMode, and the released CONTROL strokes below fire PlayerUnsetInOutMode.
		// Change the press and release strokes together.
		addShortcut("PlayerSetInOutMode", "control pressed CONTROL");
		addShortcut("PlayerSetInOutMode", "control alt pressed ALT");
		addShortcut("PlayerSetInPoint", "I");
		addShortcut("PlayerSetOutPoint", "O");
		addShortcut("PlayerStepBackward", "LEFT");
		addShortcut("PlayerStepForward", "RIGHT");
		addShortcut("PlayerSetPosterFrame", "P");
		addShortcut("PlayerToggleFullscreen", "control F");
		addShortcut("PlayerToggleLoopMode", "control L");
		addShortcut("PlayerToggleMute", "X");
		addShortcut("PlayerToggleMute", "F7");
		addShortcut("PlayerToggleWidescreen", "control alt W");
		addShortcut("PlayerToggleZebra", "control alt E");
		// Two release strokes cover letting go of Ctrl with and without Alt still down, matching
		// the two press strokes above.
		addShortcut("PlayerUnsetInOutMode", "released CONTROL");
		addShortcut("PlayerUnsetInOutMode", "alt released CONTROL");
		// The action ID is built from the enum constant's name(), so renaming that SendToTarget
		// constant changes the ID this stroke attaches to.
		addShortcut("SendToPrefix." + SendToTarget.ADOBE_PREMIERE_PRO.name(), "control shift P");
		if (Platform.isMac()) {
			addShortcut("SendToPrefix.com.apple.FinalCut", "control shift F");
		}
		addShortcut("SendToPrefix." + SendToTarget.DAVINCI_RESOLVE.name(), "control shift D");
		addShortcut("MetadataFocusPlayer", "ESCAPE");
		addShortcut("SlideshowNext", "RIGHT");
		addShortcut("SlideshowPrevious", "LEFT");
		addShortcut("SubclipsPlay", "control ENTER");
		addShortcut("SubclipsSetIn", "control alt I");
		addShortcut("SubclipsSetOut", "control alt O");
		addShortcut("SubclipsSeekIn", "alt I");
		addShortcut("SubclipsSeekOut", "alt O");
		addShortcut("TimeCodeFieldDecrement", "DOWN");
		addShortcut("TimeCodeFieldIncrement", "UP");
		addShortcut("ToggleDrilldown", "control D");
		addShortcut("ViewModeDetail", "control 3");
		addShortcut("ViewModeGrid", "control 1");
		addShortcut("ViewModeList", "control 2");
		addShortcut("WorkspaceAdd", "control I");
		// The input method's locale is read once, here. On French layouts the period needs Shift,
		// so PlaybackStop also gets Ctrl+Shift+period, next to the plain Ctrl+period binding.
		if ("fr".equalsIgnoreCase(InputContext.getInstance().getLocale().getLanguage())){
			addShortcut("PlaybackStop", "control shift PERIOD");
		}
	}
	
	/**
	 * Mac table: meta is the Command key. It largely mirrors the other table with Command where
	 * that one uses Ctrl, plus Mac-only entries such as WindowMinimize.
	 */
	private void addMacShortcuts() {
		addShortcut("Add", "meta N");
		addShortcut("CloseDialog", "ESCAPE");
		addShortcut("CloseDialog", "meta W");
		addShortcut("CloseWindow", "meta W");
		addShortcut("Copy", "meta C");
		addShortcut("Cut", "meta X");
		addShortcut("Delete", "DELETE");
		// Command+Backspace is added because the Mac key labelled delete sends BACK_SPACE.
		addShortcut("Delete", "meta BACK_SPACE");
		addShortcut("Paste", "meta V");
		addShortcut("Redo", "meta shift Z");
		addShortcut("Redo", "meta Y");
		addShortcut("SelectAll", "meta A");
		addShortcut("Undo", "meta Z");
		addShortcut("ApplicationExit", "meta Q");
		addShortcut("AssignMetadataPreset", "meta shift A");
		addShortcut("BrowserDebug", "meta alt shift D");
		addShortcut("BrowserNext", "meta RIGHT");
		// Browsing and history get extra Command+Option arrows and Command+[ / ] strokes, besides
		// the ones shared with the other table.
		addShortcut("BrowserNext", "meta alt RIGHT");
		addShortcut("BrowserPrevious", "meta LEFT");
		addShortcut("BrowserPrevious", "meta alt LEFT");
		addShortcut("ShowDetail", "space");
		addShortcut("ShowSampleInfo", "meta alt shift I");
		addShortcut("BrowserZoomIn", "meta ADD");
		addShortcut("BrowserZoomIn", "meta EQUALS");
		addShortcut("BrowserZoomIn", "meta PLUS");
		addShortcut("BrowserZoomOut", "meta MINUS");
		addShortcut("BrowserZoomOut", "meta SUBTRACT");
		addShortcut("ConvertItem.recent.0", "meta E");
		addShortcut("ExportSubclipsItem.recent.0", "meta U");
		addShortcut("CreateReport", "meta shift I");
		addShortcut("DevelToggleMigLayoutDebug", "meta alt shift M");
		addShortcut("ExportExcel", "meta shift X");
		addShortcut("EditSelectedMarker", "alt ENTER");
		addShortcut("FileOpen", "meta O");
		addShortcut("FileOpenWith.default", "alt shift O");
		addShortcut("FocusList", "meta alt L");
		addShortcut("FocusMetadata", "meta alt M");
		addShortcut("FocusNavigator", "meta alt N");
		addShortcut("FocusPlayer", "meta alt P");
		addShortcut("FocusSubclips", "meta alt S");
		addShortcut("HistoryBack", "meta OPEN_BRACKET");
		addShortcut("HistoryBack", "alt LEFT");
		addShortcut("HistoryForward", "meta CLOSE_BRACKET");
		addShortcut("HistoryForward", "alt RIGHT");
		addShortcut("ItemRename", "F2");
		addShortcut("ItemShowInFileManager", "meta shift R");
		addShortcut("MetadataMultiEdit", "meta shift M");
		addShortcut("MetadataRating1", "1");
		addShortcut("MetadataRating1", "NUMPAD1");
		addShortcut("MetadataRating2", "2");
		addShortcut("MetadataRating2", "NUMPAD2");
		addShortcut("MetadataRating3", "3");
		addShortcut("MetadataRating3", "NUMPAD3");
		addShortcut("MetadataRating4", "4");
		addShortcut("MetadataRating4", "NUMPAD4");
		addShortcut("MetadataRating5", "5");
		addShortcut("MetadataRating5", "NUMPAD5");
		addShortcut("MetadataRatingReject", "MINUS");
		addShortcut("MetadataRatingReject", "SUBTRACT");
		addShortcut("MetadataRatingUnrated", "0");
		addShortcut("MetadataRatingUnrated", "NUMPAD0");
		addShortcut("MetadataTags", "meta shift T");
		addShortcut("NavigatorToggle", "meta N");
		addShortcut("Offloading", "meta shift C");
		addShortcut("PasteAndRename", "meta shift V");
		addShortcut("PasteMetadata", "meta alt V");
		addShortcut("PlaybackPlayPause", "meta P");
		addShortcut("PlaybackStop", "meta PERIOD");
		addShortcut("PlaybackLoop", "meta L");
		addShortcut("PlayerClearInOutPoint", "alt X");
		addShortcut("PlayerClearInPoint", "alt I");
		addShortcut("PlayerClearOutPoint", "alt O");
		addShortcut("PlayerClearMarker", "alt M");
		addShortcut("PlayerClearSubclip", "alt S");
		addShortcut("PlayerCreateOrEditMarker", "M");
		addShortcut("PlayerCreateSubclipOrEdit", "S");
		addShortcut("PlayerExitFullscreen", "ESCAPE");
		addShortcut("PlayerExportStillFrame", "meta shift E");
		addShortcut("PlayerFocusTimecodeField", "control P");
		addShortcut("PlayerMinus5s", "J");
		addShortcut("PlayerMinus5s", "shift LEFT");
		addShortcut("PlayerNextKnownPoint", "DOWN");
		addShortcut("PlayerPauseResume", "K");
		addShortcut("PlayerPauseResume", "SPACE");
		// Here Option+Space plays in-to-out, where the other table uses Ctrl+Space.
		addShortcut("PlayerPlayInToOut", "alt SPACE");
		addShortcut("PlayerPlus5s", "L");
		addShortcut("PlayerPlus5s", "shift RIGHT");
		addShortcut("PlayerPreviousKnownPoint", "UP");
		addShortcut("PlayerRotateLeft", "meta alt R");
		addShortcut("PlayerRotateRight", "meta R");
		// Option takes the role Ctrl has elsewhere: pressing ALT sets the in/out mode and the
		// released ALT stroke below unsets it.
		addShortcut("PlayerSetInOutMode", "alt ALT");
		addShortcut("PlayerSetInPoint", "I");
		addShortcut("PlayerSetOutPoint", "O");
		addShortcut("PlayerStepBackward", "LEFT");
		addShortcut("PlayerStepForward", "RIGHT");
		addShortcut("PlayerSetPosterFrame", "P");
		addShortcut("PlayerToggleFullscreen", "meta F");
		addShortcut("PlayerToggleLoopMode", "meta L");
		addShortcut("PlayerToggleMute", "X");
		addShortcut("PlayerToggleWidescreen", "control alt W");
		addShortcut("PlayerToggleZebra", "control alt E");
		addShortcut("PlayerUnsetInOutMode", "released ALT");
		addShortcut("SendToPrefix." + SendToTarget.ADOBE_PREMIERE_PRO.name(), "meta shift P");
		addShortcut("SendToPrefix.com.apple.FinalCut", "meta shift F");
		addShortcut("SendToPrefix." + SendToTarget.DAVINCI_RESOLVE.name(), "meta shift D");
		addShortcut("MetadataFocusPlayer", "ESCAPE");
		addShortcut("SlideshowNext", "RIGHT");
		addShortcut("SlideshowPrevious", "LEFT");
		addShortcut("SubclipsPlay", "control ENTER");
		addShortcut("SubclipsSetIn", "meta alt I");
		addShortcut("SubclipsSetOut", "meta alt O");
		addShortcut("SubclipsSeekIn", "alt I");
		addShortcut("SubclipsSeekOut", "alt O");
		addShortcut("TimeCodeFieldDecrement", "DOWN");
		addShortcut("TimeCodeFieldIncrement", "UP");
		addShortcut("ToggleDrilldown", "meta D");
		addShortcut("ViewModeDetail", "meta 3");
		addShortcut("ViewModeGrid", "meta 1");
		addShortcut("ViewModeList", "meta 2");
		addShortcut("WindowMinimize", "meta M");
		addShortcut("WorkspaceAdd", "meta I");
		// On a French input locale the digit row needs Shift, so each rating and the unrated key
		// also get a shift-pressed digit. PlaybackStop gets Command+Shift+SEMICOLON, the key that
		// gives the period there.
		if ("fr".equalsIgnoreCase(InputContext.getInstance().getLocale().getLanguage())){
			addShortcut("MetadataRating1", "shift pressed 1");
			addShortcut("MetadataRating2", "shift pressed 2");
			addShortcut("MetadataRating3", "shift pressed 3");
			addShortcut("MetadataRating4", "shift pressed 4");
			addShortcut("MetadataRating5", "shift pressed 5");
			addShortcut("MetadataRatingUnrated", "shift pressed 0");
			addShortcut("PlaybackStop", "shift meta pressed SEMICOLON");
		}
	}
	
	/**
	 * Parses one stroke string with KeyStrokeBinding.of and adds it under the action. Any
	 * Exception, such as from an unparsable string, is logged with the string, the action and the
	 * stack trace and then swallowed, so one bad entry costs only its own binding.
	 */
	private void addShortcut(String action, String shortcut) {
		try {
			addBinding(action, (Binding) KeyStrokeBinding.of(shortcut));
		} catch (Exception e) {
			log.warn("Can't add shortcut \"{}\" for action \"{}\"", shortcut, action, e);
		}
	}

}
