/*
 * Gives a dialog a fixed width and a height that is either restored from the "dialogs" preference
 * node or computed from scaled sizes. It then installs a DialogHeightSaver so the height is stored
 * when the user closes the dialog.
 */
package de.lanteno.swing.dialog;

import java.awt.Dimension;

import javax.swing.JDialog;

import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.process.Platform;
import de.lanteno.swing.SizeUtils;
import de.lanteno.swing.async.DpiScaler;

public final class DialogSizer {

    public static void applySize(
            JDialog dlg,
            int prefWidth,
            int prefHeight,
            int minHeight,
            PreferenceStore preferenceStore,
            String key) {

        int heightOffset = 0;
        PreferenceStore dlgSpace = preferenceStore.node("dialogs");
        int dialogWidth = SizeUtils.width(prefWidth);
        // On Windows, the width and every computed height get extra pixels, 14 and 7 before
        // scaling.
        if (Platform.isWindows()) {
            dialogWidth += DpiScaler.scale(14);
            heightOffset += DpiScaler.scale(7);
        }
        int dialogHeight;

        // A restored height is used as stored, without the offset, because it was saved from the
        // real window height.
        if (dlgSpace.contains(key)) {
            // Restore from last session
            dialogHeight = dlgSpace.getInt(key);
        } else {
            dialogHeight = DpiScaler.scale(prefHeight) + heightOffset;
        }

        dlg.setPreferredSize(new Dimension(dialogWidth, dialogHeight));
        dlg.setMinimumSize(new Dimension(dialogWidth, DpiScaler.scale(minHeight) + heightOffset));
        // Minimum, preferred and maximum width are equal, so only the height is left free to
        // change.
        dlg.setMaximumSize(new Dimension(dialogWidth, Integer.MAX_VALUE));

        // Save the height of the dialog when it is about to close
        dlg.addWindowListener(new DialogHeightSaver(dlg, dlgSpace, key));
    }
}
