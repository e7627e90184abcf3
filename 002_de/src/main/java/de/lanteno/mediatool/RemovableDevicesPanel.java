/*
 * Preferences tab with three label and checkbox rows for removable devices: creating a UUID,
 * restoring the browser panel on reconnect, and selecting a device on connect. Each box is seeded
 * from its DataStore key and paired with a listener that writes every toggle back under that same
 * key.
 */
package de.lanteno.mediatool;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

// NO_UCD (use private)
public class RemovableDevicesPanel extends JPanel {

	public RemovableDevicesPanel(final DataStore settings, final AppStore videoSettings) {

		// "wrap 2" ends a row after every second component, so the label-then-checkbox order of
		// adds forms the rows. One extra component would shift every later row.
		setLayout(new MigLayout("wrap 2"));

		{ // createUuid
			{
				final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.RemovableDevices.Labels.CreateUuidOnRemovableDevices"));
				add(label, UI.rightAlignedLabelConstraints());
			}

			// create uuid check
			{
				final JCheckBox checkBox = new JCheckBox();
				// Seeded before its listener is added, so the initial state is not written back.
				checkBox.setSelected(settings.getBoolean("pluggableDevices.createUUID"));
				checkBox.addItemListener(new CreateUuidItemListener(this, settings, checkBox));
				add(checkBox);
			}
		}

		{ // restore browser panel
			{
				final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.RemovableDevices.Labels.RestoreBrowserOnReconnect"));
				add(label, UI.rightAlignedLabelConstraints());
			}

			// restore browser panel check
			{
				final JCheckBox checkBox = new JCheckBox();
				checkBox.setSelected(settings.getBoolean("browser.restorePanelOnDeviceReconnect"));
				checkBox.addItemListener(new RestorePanelItemListener(this, settings, checkBox));
				add(checkBox);
			}
		}

		{ // select on connect
			{
				final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.RemovableDevices.Labels.SelectOnConnect"));
				add(label, UI.rightAlignedLabelConstraints());
			}

			// select on connect check
			{
				final JCheckBox checkBox = new JCheckBox();
				checkBox.setSelected(settings.getBoolean("navigator.selectOnDeviceConnect"));
				checkBox.addItemListener(new SelectOnConnectItemListener(this, settings, checkBox));
				add(checkBox);
			}
		}

	}

}
