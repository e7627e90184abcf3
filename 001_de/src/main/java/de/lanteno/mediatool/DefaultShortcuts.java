/*
 * Fills a ShortcutTable named "Default" with the application's stock key bindings, each one a
 * string action key paired with a stroke that KeyStrokes.parse builds from text. The constructor
 * applies exactly one of two sets, chosen by Platform.isMac(). The macOS set uses meta (Command)
 * wherever the other set uses control, and differs in a handful of keys. Both sets end by reading
 * the current input locale and adding strokes for French layouts when its language is fr. All
 * bindings are made inside the constructor, so the table reflects the platform and input locale in
 * effect when it is built.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.services.EditingAppType;
import de.lanteno.process.Platform;
import de.lanteno.ui.keys.KeyStrokes;
import de.lanteno.ui.keys.Shortcut;
import de.lanteno.ui.keys.ShortcutTable;

import java.awt.im.InputContext;

/**
 * Default key bindings for Windows and macOS.
 */
class DefaultShortcuts extends ShortcutTable
{
    /**
     * Builds the complete table in one step. A caller gets either the macOS strokes or the
     * Windows/Linux strokes, never both, because only one binding method runs per instance.
     */
    DefaultShortcuts()
    {
        super("Default");

        if (Platform.isMac()) {
            bindMacKeys();
        } else {
            bindDefaultKeys();
        }
    }

    /**
     * Default key bindings for Windows and Linux.
     */
    private void bindDefaultKeys() {

        //
        // base
        //
        bind("Add", (Shortcut) KeyStrokes.parse("ctrl N"));
        // Alt+F4 is bound here and again to CloseWindow and ApplicationExit, and Control+W to both
        // close actions. The table keeps every such overlap, and nothing in this class decides
        // which action answers a shared stroke.
        bind("CloseDialog", (Shortcut) KeyStrokes.parse("alt F4"));
        bind("CloseDialog", (Shortcut) KeyStrokes.parse("control W"));
        bind("CloseDialog", (Shortcut) KeyStrokes.parse("ESCAPE"));
        bind("CloseWindow", (Shortcut) KeyStrokes.parse("alt F4"));
        bind("CloseWindow", (Shortcut) KeyStrokes.parse("control W"));
        // Every parse result is cast to Shortcut, so a stroke string for which KeyStrokes.parse
        // returns some other type makes the constructor throw ClassCastException instead of
        // skipping that binding.
        bind("Copy", (Shortcut) KeyStrokes.parse("control C"));
        bind("Cut", (Shortcut) KeyStrokes.parse("control X"));
        bind("Delete", (Shortcut) KeyStrokes.parse("DELETE"));
        bind("Duplicate", (Shortcut) KeyStrokes.parse("ctrl D"));
        bind("Paste", (Shortcut) KeyStrokes.parse("control V"));
        bind("Redo", (Shortcut) KeyStrokes.parse("control shift Z"));
        bind("Redo", (Shortcut) KeyStrokes.parse("control Y"));
        bind("SelectAll", (Shortcut) KeyStrokes.parse("control A"));
        bind("Undo", (Shortcut) KeyStrokes.parse("control Z"));

        //
        // mediatool
        //
        bind("ApplicationExit", (Shortcut) KeyStrokes.parse("alt F4"));
        // Control+Q gives ApplicationExit a stroke of its own beside the Alt+F4 it shares with the
        // close actions; on macOS only Command+Q is bound.
        bind("ApplicationExit", (Shortcut) KeyStrokes.parse("control Q"));
        bind("AssignMetadataPreset", (Shortcut) KeyStrokes.parse("ctrl shift A"));
        bind("BrowserDebug", (Shortcut) KeyStrokes.parse("control alt shift D"));
        // Control with Left/Right moves through the browser, while the plain, Shift and Alt arrows
        // are bound further down to player stepping, 5-second jumps and history, so the modifier
        // alone picks the action.
        bind("BrowserNext", (Shortcut) KeyStrokes.parse("control RIGHT"));
        bind("BrowserPrevious", (Shortcut) KeyStrokes.parse("control LEFT"));
        // Written in lower case, while PlayerPauseResume below writes SPACE for the same key; both
        // spellings go to KeyStrokes.parse as they stand.
        bind("ShowDetail", (Shortcut) KeyStrokes.parse("space"));
        bind("ShowSampleInfo", (Shortcut) KeyStrokes.parse("control alt shift I"));
        // ADD is the numeric keypad plus, the counterpart of SUBTRACT for zoom out, so zooming
        // works from either the main row or the keypad.
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("control ADD"));
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("control EQUALS")); // requires shift on QWERTY keyboards, like '+'
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("control PLUS"));
        bind("BrowserZoomOut", (Shortcut) KeyStrokes.parse("control MINUS"));
        bind("BrowserZoomOut", (Shortcut) KeyStrokes.parse("control SUBTRACT")); // NumPad '-'
        bind("ConvertItem.recent.0", (Shortcut) KeyStrokes.parse("control E"));
        bind("ExportSubclipsItem.recent.0", (Shortcut) KeyStrokes.parse("control U"));
        bind("CreateReport", (Shortcut) KeyStrokes.parse("control shift I"));
        bind("DevelToggleMigLayoutDebug", (Shortcut) KeyStrokes.parse("control alt shift M"));
        bind("ExportExcel", (Shortcut) KeyStrokes.parse("control shift X"));
        bind("EditSelectedMarker", (Shortcut) KeyStrokes.parse("alt ENTER"));
        bind("FileOpen", (Shortcut) KeyStrokes.parse("control O"));
        bind("FileOpenWith.default", (Shortcut) KeyStrokes.parse("alt shift O"));
        bind("FocusList", (Shortcut) KeyStrokes.parse("control alt L"));
        bind("FocusMetadata", (Shortcut) KeyStrokes.parse("control alt M"));
        bind("FocusNavigator", (Shortcut) KeyStrokes.parse("control alt N"));
        bind("FocusPlayer", (Shortcut) KeyStrokes.parse("control alt P"));
        bind("FocusSubclips", (Shortcut) KeyStrokes.parse("control alt S"));
        bind("HistoryBack", (Shortcut) KeyStrokes.parse("alt LEFT"));
        bind("HistoryForward", (Shortcut) KeyStrokes.parse("alt RIGHT"));
        bind("ItemRename", (Shortcut) KeyStrokes.parse("F2"));
        bind("ItemShowInFileManager", (Shortcut) KeyStrokes.parse("control shift R"));
        bind("MetadataMultiEdit", (Shortcut) KeyStrokes.parse("control shift M"));
        // Each rating is bound to its main-row digit and to the matching keypad key, so 3 and
        // NUMPAD3 both set rating 3. The French block at the end of bindMacKeys binds these same
        // action keys to AZERTY strokes.
        bind("MetadataRating1", (Shortcut) KeyStrokes.parse("1"));
        bind("MetadataRating1", (Shortcut) KeyStrokes.parse("NUMPAD1"));
        bind("MetadataRating2", (Shortcut) KeyStrokes.parse("2"));
        bind("MetadataRating2", (Shortcut) KeyStrokes.parse("NUMPAD2"));
        bind("MetadataRating3", (Shortcut) KeyStrokes.parse("3"));
        bind("MetadataRating3", (Shortcut) KeyStrokes.parse("NUMPAD3"));
        bind("MetadataRating4", (Shortcut) KeyStrokes.parse("4"));
        bind("MetadataRating4", (Shortcut) KeyStrokes.parse("NUMPAD4"));
        bind("MetadataRating5", (Shortcut) KeyStrokes.parse("5"));
        bind("MetadataRating5", (Shortcut) KeyStrokes.parse("NUMPAD5"));
        // Without a modifier, MINUS and SUBTRACT reject the item; with Control the same two keys
        // zoom the browser out, so only the modifier tells the actions apart.
        bind("MetadataRatingReject", (Shortcut) KeyStrokes.parse("MINUS"));
        bind("MetadataRatingReject", (Shortcut) KeyStrokes.parse("SUBTRACT"));
        bind("MetadataRatingUnrated", (Shortcut) KeyStrokes.parse("0"));
        bind("MetadataRatingUnrated", (Shortcut) KeyStrokes.parse("NUMPAD0"));
        bind("MetadataTags", (Shortcut) KeyStrokes.parse("control shift T"));
        bind("NavigatorToggle", (Shortcut) KeyStrokes.parse("control N"));
        bind("Offloading", (Shortcut) KeyStrokes.parse("control shift C"));
        bind("PasteAndRename", (Shortcut) KeyStrokes.parse("control shift V"));
        bind("PasteMetadata", (Shortcut) KeyStrokes.parse("control alt V"));
        bind("PlaybackPlayPause", (Shortcut) KeyStrokes.parse("control P"));
        bind("PlaybackStop", (Shortcut) KeyStrokes.parse("control PERIOD"));
        // Control+L is bound here and again to PlayerToggleLoopMode; the macOS set does the same
        // with Command+L.
        bind("PlaybackLoop", (Shortcut) KeyStrokes.parse("control L"));
        bind("PlayerClearMarker", (Shortcut) KeyStrokes.parse("alt M"));
        bind("PlayerClearSubclip", (Shortcut) KeyStrokes.parse("alt S"));
        // The bare letters M and S create or edit a marker or subclip, and the same letters with
        // Alt, bound just above, clear them.
        bind("PlayerCreateOrEditMarker", (Shortcut) KeyStrokes.parse("M"));
        bind("PlayerCreateSubclipOrEdit", (Shortcut) KeyStrokes.parse("S"));
        bind("PlayerExitFullscreen", (Shortcut) KeyStrokes.parse("ESCAPE"));
        bind("PlayerExportStillFrame", (Shortcut) KeyStrokes.parse("control shift E"));
        bind("PlayerFocusTimecodeField", (Shortcut) KeyStrokes.parse("alt P"));
        // J, K and L jump back 5 s, pause or resume, and jump forward 5 s; Shift+Left, Space and
        // Shift+Right are the second strokes for the same three actions.
        bind("PlayerMinus5s", (Shortcut) KeyStrokes.parse("J"));
        bind("PlayerMinus5s", (Shortcut) KeyStrokes.parse("shift LEFT"));
        // Plain Down and Up move to the next and previous known point, and they are bound again
        // below to TimeCodeFieldDecrement and TimeCodeFieldIncrement for the timecode field.
        bind("PlayerNextKnownPoint", (Shortcut) KeyStrokes.parse("DOWN"));
        bind("PlayerPauseResume", (Shortcut) KeyStrokes.parse("K"));
        bind("PlayerPauseResume", (Shortcut) KeyStrokes.parse("SPACE"));
        bind("PlayerPlayInToOut", (Shortcut) KeyStrokes.parse("control SPACE"));
        // The second stroke matches Space while both Control and Alt are down, the state that the
        // control alt pressed ALT stroke for PlayerSetInOutMode leads to, so a Space pressed with
        // both modifiers held also maps to PlayerPlayInToOut.
        bind("PlayerPlayInToOut", (Shortcut) KeyStrokes.parse("control alt pressed SPACE"));
        bind("PlayerPlus5s", (Shortcut) KeyStrokes.parse("L"));
        bind("PlayerPlus5s", (Shortcut) KeyStrokes.parse("shift RIGHT"));
        bind("PlayerPreviousKnownPoint", (Shortcut) KeyStrokes.parse("UP"));
        bind("PlayerRotateLeft", (Shortcut) KeyStrokes.parse("control alt R"));
        bind("PlayerRotateRight", (Shortcut) KeyStrokes.parse("control R"));
        // In/out mode follows the Control key itself: this stroke names Control as both the key
        // and its own modifier and fires on the press, while the released CONTROL strokes at
        // PlayerUnsetInOutMode end the mode. The Alt variant catches Alt pressed while Control is
        // already held.
        bind("PlayerSetInOutMode", (Shortcut) KeyStrokes.parse("control pressed CONTROL"));
        bind("PlayerSetInOutMode", (Shortcut) KeyStrokes.parse("control alt pressed ALT"));
        bind("PlayerSetInPoint", (Shortcut) KeyStrokes.parse("I"));
        bind("PlayerSetOutPoint", (Shortcut) KeyStrokes.parse("O"));
        bind("PlayerStepBackward", (Shortcut) KeyStrokes.parse("LEFT"));
        bind("PlayerStepForward", (Shortcut) KeyStrokes.parse("RIGHT"));
        bind("PlayerSetPosterFrame", (Shortcut) KeyStrokes.parse("P"));
        bind("PlayerToggleFullscreen", (Shortcut) KeyStrokes.parse("control F"));
        bind("PlayerToggleLoopMode", (Shortcut) KeyStrokes.parse("control L"));
        // X and F7 both toggle mute; the macOS set binds only X.
        bind("PlayerToggleMute", (Shortcut) KeyStrokes.parse("X"));
        bind("PlayerToggleMute", (Shortcut) KeyStrokes.parse("F7"));
        bind("PlayerToggleWidescreen", (Shortcut) KeyStrokes.parse("control alt W"));
        bind("PlayerToggleZebra", (Shortcut) KeyStrokes.parse("control alt E"));
        // The alt variant matches letting go of Control while Alt is still held, which is the
        // state after the control alt pressed ALT stroke.
        bind("PlayerUnsetInOutMode", (Shortcut) KeyStrokes.parse("released CONTROL"));
        bind("PlayerUnsetInOutMode", (Shortcut) KeyStrokes.parse("alt released CONTROL"));
        // The action key is built from the enum constant's name(), so renaming that EditingAppType
        // constant changes the key, and this stroke no longer matches an action key that still
        // uses the old name.
        bind("SendToPrefix." + EditingAppType.ADOBE_PREMIERE_PRO.name(),
                (Shortcut) KeyStrokes.parse("control shift P"));
        if (Platform.isMac()) {
            bind("SendToPrefix.com.apple.FinalCut",
                    (Shortcut) KeyStrokes.parse("control shift F"));
        }
        // Metadata View
        bind("MetadataFocusPlayer", (Shortcut) KeyStrokes.parse("ESCAPE"));
        // Subclips
        bind("SubclipsPlay", (Shortcut) KeyStrokes.parse("control ENTER"));
        bind("SubclipsSetIn", (Shortcut) KeyStrokes.parse("control alt I"));
        bind("SubclipsSetOut", (Shortcut) KeyStrokes.parse("control alt O"));
        bind("SubclipsSeekIn", (Shortcut) KeyStrokes.parse("alt I"));
        bind("SubclipsSeekOut", (Shortcut) KeyStrokes.parse("alt O"));
        // Timecode Navigator Field
        bind("TimeCodeFieldDecrement", (Shortcut) KeyStrokes.parse("DOWN"));
        bind("TimeCodeFieldIncrement", (Shortcut) KeyStrokes.parse("UP"));
        bind("ToggleDrilldown", (Shortcut) KeyStrokes.parse("control shift D"));
        // Control with 1, 2 and 3 keeps these strokes apart from the bare digits that set ratings.
        // The numbers run grid 1, list 2, detail 3 even though detail is bound first.
        bind("ViewModeDetail", (Shortcut) KeyStrokes.parse("control 3"));
        bind("ViewModeGrid", (Shortcut) KeyStrokes.parse("control 1"));
        bind("ViewModeList", (Shortcut) KeyStrokes.parse("control 2"));
        bind("WorkspaceAdd", (Shortcut) KeyStrokes.parse("control I"));

        // additional stop shortcut for French keyboard layouts (no input locale: none)
        java.util.Locale inputLocale = InputContext.getInstance().getLocale();
        // getLanguage is compared ignoring case, so every French locale matches whatever its
        // country: fr_FR, fr_CA and fr_BE all yield fr. The locale is read only here, during
        // construction, so changing the input layout later adds or removes nothing.
        if (inputLocale != null && "fr".equalsIgnoreCase(inputLocale.getLanguage())) {
            // On the French AZERTY layout the period needs Shift, so this adds
            // Control+Shift+Period next to the Control+Period already bound for PlaybackStop.
            bind("PlaybackStop", (Shortcut) KeyStrokes.parse("control shift PERIOD"));
        }
    }

    /**
     * Default key bindings for macOS.
     */
    private void bindMacKeys() {

        //
        // base
        //
        bind("Add", (Shortcut) KeyStrokes.parse("meta N"));
        // macOS strokes use meta, which Java reports for the Command key, where the other set uses
        // control. Escape and Command+W close dialogs, and Alt+F4 appears nowhere in this set.
        bind("CloseDialog", (Shortcut) KeyStrokes.parse("ESCAPE"));
        bind("CloseDialog", (Shortcut) KeyStrokes.parse("meta W"));
        bind("CloseWindow", (Shortcut) KeyStrokes.parse("meta W"));
        bind("Copy", (Shortcut) KeyStrokes.parse("meta C"));
        bind("Cut", (Shortcut) KeyStrokes.parse("meta X"));
        bind("Delete", (Shortcut) KeyStrokes.parse("DELETE")); // delete key
        bind("Delete", (Shortcut) KeyStrokes.parse("meta BACK_SPACE")); // delete key
        bind("Duplicate", (Shortcut) KeyStrokes.parse("meta D"));
        bind("Paste", (Shortcut) KeyStrokes.parse("meta V"));
        bind("Redo", (Shortcut) KeyStrokes.parse("meta shift Z"));
        bind("Redo", (Shortcut) KeyStrokes.parse("meta Y"));
        bind("SelectAll", (Shortcut) KeyStrokes.parse("meta A"));
        bind("Undo", (Shortcut) KeyStrokes.parse("meta Z"));

        //
        // mediatool
        //
        bind("ApplicationExit", (Shortcut) KeyStrokes.parse("meta Q"));
        bind("AssignMetadataPreset", (Shortcut) KeyStrokes.parse("meta shift A"));
        bind("BrowserDebug", (Shortcut) KeyStrokes.parse("meta alt shift D"));
        // Browser navigation gets Command+Option+arrow as well as Command+arrow on macOS, one
        // stroke more per direction than on the other platforms.
        bind("BrowserNext", (Shortcut) KeyStrokes.parse("meta RIGHT"));
        bind("BrowserNext", (Shortcut) KeyStrokes.parse("meta alt RIGHT"));
        bind("BrowserPrevious", (Shortcut) KeyStrokes.parse("meta LEFT"));
        bind("BrowserPrevious", (Shortcut) KeyStrokes.parse("meta alt LEFT"));
        bind("ShowDetail", (Shortcut) KeyStrokes.parse("space"));
        bind("ShowSampleInfo", (Shortcut) KeyStrokes.parse("meta alt shift I"));
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("meta ADD"));
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("meta EQUALS")); // requires shift on QWERTY keyboards, like '+'
        bind("BrowserZoomIn", (Shortcut) KeyStrokes.parse("meta PLUS"));
        bind("BrowserZoomOut", (Shortcut) KeyStrokes.parse("meta MINUS"));
        bind("BrowserZoomOut", (Shortcut) KeyStrokes.parse("meta SUBTRACT")); // NumPad '-'
        bind("ConvertItem.recent.0", (Shortcut) KeyStrokes.parse("meta E"));
        bind("ExportSubclipsItem.recent.0", (Shortcut) KeyStrokes.parse("meta U"));
        bind("CreateReport", (Shortcut) KeyStrokes.parse("meta shift I"));
        bind("DevelToggleMigLayoutDebug", (Shortcut) KeyStrokes.parse("meta alt shift M"));
        bind("ExportExcel", (Shortcut) KeyStrokes.parse("meta shift X"));
        bind("EditSelectedMarker", (Shortcut) KeyStrokes.parse("alt ENTER"));
        bind("FileOpen", (Shortcut) KeyStrokes.parse("meta O"));
        bind("FileOpenWith.default", (Shortcut) KeyStrokes.parse("alt shift O"));
        bind("FocusList", (Shortcut) KeyStrokes.parse("meta alt L"));
        bind("FocusMetadata", (Shortcut) KeyStrokes.parse("meta alt M"));
        bind("FocusNavigator", (Shortcut) KeyStrokes.parse("meta alt N"));
        bind("FocusPlayer", (Shortcut) KeyStrokes.parse("meta alt P"));
        bind("FocusSubclips", (Shortcut) KeyStrokes.parse("meta alt S"));
        // History adds Command+[ and Command+] next to the Option+Left/Right pair shared with the
        // other platforms.
        bind("HistoryBack", (Shortcut) KeyStrokes.parse("meta OPEN_BRACKET"));
        bind("HistoryBack", (Shortcut) KeyStrokes.parse("alt LEFT"));
        bind("HistoryForward", (Shortcut) KeyStrokes.parse("meta CLOSE_BRACKET"));
        bind("HistoryForward", (Shortcut) KeyStrokes.parse("alt RIGHT"));
        bind("ItemRename", (Shortcut) KeyStrokes.parse("F2"));
        bind("ItemShowInFileManager", (Shortcut) KeyStrokes.parse("meta shift R"));
        bind("MetadataMultiEdit", (Shortcut) KeyStrokes.parse("meta shift M"));
        bind("MetadataRating1", (Shortcut) KeyStrokes.parse("1"));
        bind("MetadataRating1", (Shortcut) KeyStrokes.parse("NUMPAD1"));
        bind("MetadataRating2", (Shortcut) KeyStrokes.parse("2"));
        bind("MetadataRating2", (Shortcut) KeyStrokes.parse("NUMPAD2"));
        bind("MetadataRating3", (Shortcut) KeyStrokes.parse("3"));
        bind("MetadataRating3", (Shortcut) KeyStrokes.parse("NUMPAD3"));
        bind("MetadataRating4", (Shortcut) KeyStrokes.parse("4"));
        bind("MetadataRating4", (Shortcut) KeyStrokes.parse("NUMPAD4"));
        bind("MetadataRating5", (Shortcut) KeyStrokes.parse("5"));
        bind("MetadataRating5", (Shortcut) KeyStrokes.parse("NUMPAD5"));
        bind("MetadataRatingReject", (Shortcut) KeyStrokes.parse("MINUS"));
        bind("MetadataRatingReject", (Shortcut) KeyStrokes.parse("SUBTRACT"));
        bind("MetadataRatingUnrated", (Shortcut) KeyStrokes.parse("0"));
        bind("MetadataRatingUnrated", (Shortcut) KeyStrokes.parse("NUMPAD0"));
        bind("MetadataTags", (Shortcut) KeyStrokes.parse("meta shift T"));
        bind("NavigatorToggle", (Shortcut) KeyStrokes.parse("meta N"));
        bind("Offloading", (Shortcut) KeyStrokes.parse("meta shift C"));
        bind("PasteAndRename", (Shortcut) KeyStrokes.parse("meta shift V"));
        bind("PasteMetadata", (Shortcut) KeyStrokes.parse("meta alt V"));
        // Command+P plays or pauses here, and the timecode field focus below uses Control+P, the
        // physical Control key, rather than Alt+P as on other platforms.
        bind("PlaybackPlayPause", (Shortcut) KeyStrokes.parse("meta P"));
        bind("PlaybackStop", (Shortcut) KeyStrokes.parse("meta PERIOD"));
        bind("PlaybackLoop", (Shortcut) KeyStrokes.parse("meta L"));
        bind("PlayerClearMarker", (Shortcut) KeyStrokes.parse("alt M"));
        bind("PlayerClearSubclip", (Shortcut) KeyStrokes.parse("alt S"));
        bind("PlayerCreateOrEditMarker", (Shortcut) KeyStrokes.parse("M"));
        bind("PlayerCreateSubclipOrEdit", (Shortcut) KeyStrokes.parse("S"));
        bind("PlayerExitFullscreen", (Shortcut) KeyStrokes.parse("ESCAPE"));
        bind("PlayerExportStillFrame", (Shortcut) KeyStrokes.parse("meta shift E"));
        bind("PlayerFocusTimecodeField", (Shortcut) KeyStrokes.parse("control P"));
        bind("PlayerMinus5s", (Shortcut) KeyStrokes.parse("J"));
        bind("PlayerMinus5s", (Shortcut) KeyStrokes.parse("shift LEFT"));
        bind("PlayerNextKnownPoint", (Shortcut) KeyStrokes.parse("DOWN"));
        bind("PlayerPauseResume", (Shortcut) KeyStrokes.parse("K"));
        bind("PlayerPauseResume", (Shortcut) KeyStrokes.parse("SPACE"));
        // Option+Space alone plays in to out; unlike the other set, there is no variant with two
        // modifiers.
        bind("PlayerPlayInToOut", (Shortcut) KeyStrokes.parse("alt SPACE"));
        bind("PlayerPlus5s", (Shortcut) KeyStrokes.parse("L"));
        bind("PlayerPlus5s", (Shortcut) KeyStrokes.parse("shift RIGHT"));
        bind("PlayerPreviousKnownPoint", (Shortcut) KeyStrokes.parse("UP"));
        bind("PlayerRotateLeft", (Shortcut) KeyStrokes.parse("meta alt R"));
        bind("PlayerRotateRight", (Shortcut) KeyStrokes.parse("meta R"));
        // In/out mode on macOS follows the Option key alone: this stroke fires on pressing Option,
        // and released ALT at PlayerUnsetInOutMode ends it, with no Control variant.
        bind("PlayerSetInOutMode", (Shortcut) KeyStrokes.parse("alt ALT"));
        bind("PlayerSetInPoint", (Shortcut) KeyStrokes.parse("I"));
        bind("PlayerSetOutPoint", (Shortcut) KeyStrokes.parse("O"));
        bind("PlayerStepBackward", (Shortcut) KeyStrokes.parse("LEFT"));
        bind("PlayerStepForward", (Shortcut) KeyStrokes.parse("RIGHT"));
        bind("PlayerSetPosterFrame", (Shortcut) KeyStrokes.parse("P"));
        bind("PlayerToggleFullscreen", (Shortcut) KeyStrokes.parse("meta F"));
        bind("PlayerToggleLoopMode", (Shortcut) KeyStrokes.parse("meta L"));
        bind("PlayerToggleMute", (Shortcut) KeyStrokes.parse("X"));
        // Widescreen and zebra keep Control+Option here rather than switching to Command.
        bind("PlayerToggleWidescreen", (Shortcut) KeyStrokes.parse("control alt W"));
        bind("PlayerToggleZebra", (Shortcut) KeyStrokes.parse("control alt E"));
        bind("PlayerUnsetInOutMode", (Shortcut) KeyStrokes.parse("released ALT"));
        bind("SendToPrefix." + EditingAppType.ADOBE_PREMIERE_PRO.name(),
                (Shortcut) KeyStrokes.parse("meta shift P"));
        // This second SendToPrefix key is bound only in the macOS set.
        bind("SendToPrefix.com.apple.FinalCut",
                (Shortcut) KeyStrokes.parse("meta shift F"));
        // Metadata View
        bind("MetadataFocusPlayer", (Shortcut) KeyStrokes.parse("ESCAPE"));
        // Subclips
        bind("SubclipsPlay", (Shortcut) KeyStrokes.parse("control ENTER"));
        // Subclip in and out use Command+Option+I/O here, while SubclipsPlay above keeps
        // Control+Enter as on the other platforms.
        bind("SubclipsSetIn", (Shortcut) KeyStrokes.parse("meta alt I"));
        bind("SubclipsSetOut", (Shortcut) KeyStrokes.parse("meta alt O"));
        bind("SubclipsSeekIn", (Shortcut) KeyStrokes.parse("alt I"));
        bind("SubclipsSeekOut", (Shortcut) KeyStrokes.parse("alt O"));
        // Timecode Navigator Field
        bind("TimeCodeFieldDecrement", (Shortcut) KeyStrokes.parse("DOWN"));
        bind("TimeCodeFieldIncrement", (Shortcut) KeyStrokes.parse("UP"));
        bind("ToggleDrilldown", (Shortcut) KeyStrokes.parse("meta shift D"));
        bind("ViewModeDetail", (Shortcut) KeyStrokes.parse("meta 3"));
        bind("ViewModeGrid", (Shortcut) KeyStrokes.parse("meta 1"));
        bind("ViewModeList", (Shortcut) KeyStrokes.parse("meta 2"));
        bind("WindowMinimize", (Shortcut) KeyStrokes.parse("meta M"));
        bind("WorkspaceAdd", (Shortcut) KeyStrokes.parse("meta I"));

        // let's be a little more accommodating on French Mac OS X keyboards
        java.util.Locale inputLocale = InputContext.getInstance().getLocale();
        // Same fr language test as in bindDefaultKeys, but here the French layout also gets rating
        // and view-mode strokes, not just a second stop stroke.
        if (inputLocale != null && "fr".equalsIgnoreCase(inputLocale.getLanguage())) {

            // redefine rating 1-5 for French keyboards
            bind("MetadataRating1", (Shortcut) KeyStrokes.parse("pressed AMPERSAND"));
            bind("MetadataRating2", (Shortcut) KeyStrokes.parse("pressed E_WITH_ACUTE"));
            bind("MetadataRating3", (Shortcut) KeyStrokes.parse("pressed QUOTEDBL"));
            bind("MetadataRating4", (Shortcut) KeyStrokes.parse("pressed QUOTE"));
            bind("MetadataRating5", (Shortcut) KeyStrokes.parse("pressed LEFT_PARENTHESIS"));
            bind("MetadataRatingUnrated", (Shortcut) KeyStrokes.parse("pressed A_WITH_GRAVE"));

            // view mode grid, list, detail
            bind("ViewModeGrid", (Shortcut) KeyStrokes.parse("meta AMPERSAND"));
            bind("ViewModeList", (Shortcut) KeyStrokes.parse("meta E_WITH_ACUTE"));
            bind("ViewModeDetail", (Shortcut) KeyStrokes.parse("meta QUOTEDBL"));

            // stop
            bind("PlaybackStop", (Shortcut) KeyStrokes.parse("meta shift PERIOD"));
        }
    }
}
