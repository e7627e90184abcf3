package de.lanteno.swing;

import de.lanteno.swing.async.DpiScaler;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts of headlines and body text in dialogs, derived from the look and feel's default font.
 */
public final class ButtonFonts {

    public static Font BODY;

    public static Font HEADLINE;

    static {
        init();
    }

    private ButtonFonts() {
    }

    /**
     * Derives the fonts again from the current look and feel, so a call after the look and feel
     * is installed picks up its default font and scale.
     */
    public static void init() {
        Font base = UIManager.getFont("defaultFont");
        if (base == null) {
            base = UIManager.getFont("Label.font");
        }
        if (base == null) {
            base = new Font(Font.DIALOG, Font.PLAIN, DpiScaler.scale(13));
        }
        BODY = base;
        HEADLINE = base.deriveFont(Font.BOLD, base.getSize2D() + DpiScaler.scale(5));
    }
}
