/*
 * Builds the camera and creative LUT choosers and keeps the choice in a LutSettings backed by a
 * DataStore. The constructor writes default IDs and reads the stored IDs into the settings. It
 * also wires each LutMenuFactory button to a setter on that object, so picking a LUT changes the
 * settings at once. saveSettings writes the IDs back to the store, and layout places the two
 * label-and-button rows.
 */
package de.lanteno.mediatool.lutmenu;




import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class LutSettingsPanel {

	private final static String cameraLutKey = "cameraLutID";
	private final static String creativeLutKey = "creativeLutID";

	private final DataStore store;
	private final LutSettings settings;

	private final JLabel cameraLabel;
	private final JButton cameraButton;
	private final JLabel creativeLabel;
	private final JButton creativeButton;

	public LutSettingsPanel(@Nonnull DataStore storeBuilder, @Nonnull LutMenuFactory menuFactory) {

		store = storeBuilder;

		// storeDefaults must run before loadSettings, which reads the same two keys, and store is
		// assigned first because both methods use it.
		storeDefaults();
		settings = loadSettings();

		cameraLabel = UI.createFieldLabel(Resources.getText("Luts.CameraLut"));
		cameraButton = menuFactory.createButton(LutCategory.CAMERA_LUTS, settings.getCameraLut(),
				settings::setCameraLut);

		creativeLabel = UI.createFieldLabel(Resources.getText("Luts.CreativeLut"));
		creativeButton = menuFactory.createButton(LutCategory.CREATIVE_LUTS, settings.getCreativeLut(),
				settings::setCreativeLut);

	}

	public void layout(Container p) {
		// Each label starts a new row and spans two columns, and the button next to it grows
		// sideways.
		CC spannedAlwaysOnNewline = UI.rightAlignedLabelConstraints().span(2).newline();
		CC growX = new CC().growX();

		p.add(cameraLabel, spannedAlwaysOnNewline);
		p.add(cameraButton, growX);
		p.add(creativeLabel, spannedAlwaysOnNewline);
		p.add(creativeButton, growX);
	}

	public LutSettings getSettings() {
		return settings;
	}

	private void storeDefaults() {
		LutSettings defaults = new LutSettings();
		// The defaults are written with putTransientString, unlike saveSettings, which uses
		// putString for the chosen IDs.
		store.putTransientString(cameraLutKey, defaults.getCameraLut().getId());
		store.putTransientString(creativeLutKey, defaults.getCreativeLut().getId());
	}

	private LutSettings loadSettings() {
		LutSettings settings = new LutSettings();
		settings.setCameraLut(LutOption.of(store.getString(cameraLutKey)));
		settings.setCreativeLut(LutOption.of(store.getString(creativeLutKey)));
		return settings;
	}

	public void saveSettings() {
		store.putString(cameraLutKey, settings.getCameraLut().getId());
		store.putString(creativeLutKey, settings.getCreativeLut().getId());
	}

}
