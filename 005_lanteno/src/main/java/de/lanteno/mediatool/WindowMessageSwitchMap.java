/*
 * Fills its table once, at class initialisation, giving codes only to the two session-ending
 * messages.
 */
package de.lanteno.mediatool;

import de.lanteno.jni.win32.Winuser;

// Ordnet die Fensternachrichten ihren switch-Indizes zu.
class WindowMessageSwitchMap {
    /**
     * Indexed by ordinal: WM_QUERYENDSESSION gives 1, WM_ENDSESSION gives 2, and every other
     * message stays 0.
     */
    static final int[] $SwitchMap$de$lanteno$jni$win32$Winuser$WindowMessage = new int[Winuser.WindowMessage.values().length];

    static {
        // Catching NoSuchFieldError keeps initialisation from failing if the enum lacks this
        // constant; its entry then stays 0.
        try {
            $SwitchMap$de$lanteno$jni$win32$Winuser$WindowMessage[Winuser.WindowMessage.WM_QUERYENDSESSION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$de$lanteno$jni$win32$Winuser$WindowMessage[Winuser.WindowMessage.WM_ENDSESSION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
