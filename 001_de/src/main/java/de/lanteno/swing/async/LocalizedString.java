package de.lanteno.swing.async;

import java.awt.event.KeyEvent;

/**
 * Reads the mnemonic marker of localized label texts: an '&amp;' marks the next character as the
 * mnemonic ("&amp;File" shows "File" with F as mnemonic), "&amp;&amp;" stands for a plain '&amp;'.
 */
public final class LocalizedString {

    private LocalizedString() {
    }

    /** @return the text without its marker, with the mnemonic it marks */
    public static MnemonicLabel parse(String text) {
        return toMnemonicLabel(text, true);
    }

    /**
     * @param parseMnemonic false to take the text as it is, with no mnemonic
     */
    public static MnemonicLabel toMnemonicLabel(String text, boolean parseMnemonic) {
        if (text == null || !parseMnemonic) {
            return new MnemonicLabel(text, 0, -1);
        }
        StringBuilder shown = new StringBuilder(text.length());
        int mnemonic = 0;
        int index = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next != '&' && index < 0) {
                    index = shown.length();
                    mnemonic = KeyEvent.getExtendedKeyCodeForChar(next);
                }
                shown.append(next);
            } else {
                shown.append(c);
            }
        }
        return new MnemonicLabel(shown.toString(), mnemonic, index);
    }
}
