package de.lanteno.ui.keys;

import java.awt.event.KeyEvent;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;

/**
 * Parses key strokes written as {@link KeyStroke#getKeyStroke(String)} reads them, e.g.
 * "control shift Z", "ctrl N" or "ESCAPE". The key name may also be written in lower case
 * ("space"), and accented letters of national layouts are named like "E_WITH_ACUTE".
 */
public final class KeyStrokes {

    private static final Pattern ACCENTED = Pattern.compile("([A-Z])_WITH_(ACUTE|GRAVE|CIRCUMFLEX|DIAERESIS|TILDE|CEDILLA)");

    private KeyStrokes() {
    }

    /**
     * @throws IllegalArgumentException if the text is no key stroke
     */
    public static KeyStrokeShortcut parse(String text) {
        KeyStroke stroke = KeyStroke.getKeyStroke(text);
        if (stroke == null && text != null) {
            int split = text.lastIndexOf(' ') + 1;
            String prefix = text.substring(0, split);
            String key = text.substring(split);
            Matcher accented = ACCENTED.matcher(key);
            if (accented.matches()) {
                KeyStroke base = KeyStroke.getKeyStroke(prefix + "A");
                if (base != null) {
                    String letter = accented.group(1).toLowerCase(Locale.ROOT) + mark(accented.group(2));
                    char c = Normalizer.normalize(letter, Normalizer.Form.NFC).charAt(0);
                    stroke = KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), base.getModifiers(),
                            base.isOnKeyRelease());
                }
            } else if (!prefix.trim().endsWith("typed")) {
                stroke = KeyStroke.getKeyStroke(prefix + key.toUpperCase(Locale.ROOT));
            }
        }
        if (stroke == null) {
            throw new IllegalArgumentException("Not a key stroke: " + text);
        }
        return new KeyStrokeShortcut(stroke);
    }

    private static String mark(String accent) {
        switch (accent) {
            case "ACUTE":
                return "\u0301";
            case "GRAVE":
                return "\u0300";
            case "CIRCUMFLEX":
                return "\u0302";
            case "DIAERESIS":
                return "\u0308";
            case "TILDE":
                return "\u0303";
            default:
                return "\u0327";
        }
    }
}
