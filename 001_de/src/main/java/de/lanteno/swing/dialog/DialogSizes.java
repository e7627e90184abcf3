/*
 * Gives a dialog a fixed width, taking the height saved in an earlier session when one exists, and
 * registers a DialogSizeSaver to store the height again on close. Values live in the "dialogs"
 * namespace of the given store, and on Windows extra scaled padding is added to the width and to
 * the default and minimum heights.
 */
package de.lanteno.swing.dialog;

import java.awt.Dimension;

import javax.swing.JDialog;

import de.lanteno.datastore.DataStore;
import de.lanteno.process.Platform;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;

public final class DialogSizes {

	public static void restoreSize(JDialog dialog, int preferredWidth, int preferredHeight, int minHeight, final DataStore dataStore,
			final String key) {
		final DataStore dialogSizeStore = dataStore.namespace("dialogs");

		int width;
		if (Platform.isWindows()) {
			// fixed extra padding on Windows
			width = LayoutConstants.spanWidthWithPadding(preferredWidth) + DpiScaler.scale(14);
		} else {
			width = LayoutConstants.spanWidthWithPadding(preferredWidth);
		}

		int height;
		int heightPadding;
		if (Platform.isWindows()) {
			heightPadding = DpiScaler.scale(7);
		} else {
			heightPadding = 0;
		}

		// A saved height is used as stored, without DPI scaling or padding; only the default
		// height gets both.
		if (dialogSizeStore.contains(key)) {
			height = dialogSizeStore.getInt(key);
		} else {
			height = DpiScaler.scale(preferredHeight) + heightPadding;
		}
		dialog.setPreferredSize(new Dimension(width, height));
		dialog.setMinimumSize(new Dimension(width, DpiScaler.scale(minHeight) + heightPadding));

		// The maximum width equals the width, so only the height can change.
		dialog.setMaximumSize(new Dimension(width, Integer.MAX_VALUE));

		dialog.addWindowListener(new DialogSizeSaver(dialog, dialogSizeStore, key));
	}

}
