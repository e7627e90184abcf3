package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Look of the main window's status bar.
 */
public final class DarkStatusBarUI {

    private DarkStatusBarUI() {
    }

    /** A dark line along the top edge, above a small scaled padding. */
    public static Border createBorder() {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, ThemeConstants.BLACK_SOFT),
                BorderFactory.createEmptyBorder(DpiScaler.scale(2), 0, DpiScaler.scale(2), 0));
    }
}
