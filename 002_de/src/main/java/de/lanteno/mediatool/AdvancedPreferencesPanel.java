/*
 * Preferences tab of label and input pairs for two per-run indexing limits and two flags. Each
 * input starts from the value now in the DataStore and gets its own listener, which writes every
 * change straight back under the same key, so there is no separate apply step. Each label is added
 * with right-aligned constraints and each input with wrap(), giving two columns.
 */
package de.lanteno.mediatool;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class AdvancedPreferencesPanel extends JPanel {

	public AdvancedPreferencesPanel(final DataStore settings, final AppStore videoSettings) {

		setLayout(new MigLayout(new LC().fillX()));

		// setup label
		{
			final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Advanced.MaxItemsPerIndexingRun"));
			add(label, UI.rightAlignedLabelConstraints());
		}

		// setup spinner
		{
			final Integer value = Integer.valueOf(settings.getInt("maxItemsPerIndexingRun"));
			// Only the "value" property is watched: MaxItemsChangeListener casts its new value to
			// Integer and stores it as maxItemsPerIndexingRun.
			final IntTextField spinner = new IntTextField(7, value, 100, 999999, false);
			spinner.addPropertyChangeListener("value", new MaxItemsChangeListener(this, settings));

			add(spinner, new CC().wrap());
		}

		// setup label
		{
			final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Advanced.MaxFoldersPerIndexingRun"));
			add(label, UI.rightAlignedLabelConstraints());
		}

		// setup spinner
		{
			final Integer value = Integer.valueOf(settings.getInt("maxFoldersPerIndexingRun"));
			// Same pattern as the items field, stored under maxFoldersPerIndexingRun. The third
			// argument here is 10, where the items field uses 100.
			final IntTextField spinner = new IntTextField(7, value, 10, 999999, false);
			spinner.addPropertyChangeListener("value", new MaxFoldersChangeListener(this, settings));

			add(spinner, new CC().wrap());
		}

		// use drop frame label
		{
			final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Advanced.Labels.UseDropFrame"));
			add(label, UI.rightAlignedLabelConstraints());
		}

		// use drop frame check
		{
			final JCheckBox checkBox = new JCheckBox();
			// The box is selected before its listener is attached, so seeding it from settings
			// does not trigger a write back.
			checkBox.setSelected(settings.getBoolean("useDropFrame"));
			checkBox.addItemListener(new DropFrameItemListener(this, settings, checkBox));
			add(checkBox, new CC().wrap());
		}

		// copy move confirmation
		{
			final JLabel label = UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Advanced.Labels.EnableCopyMoveConfirmation"));
			add(label, UI.rightAlignedLabelConstraints());
		}

		// copy/move confirmation check
		{
			final JCheckBox checkBox = new JCheckBox();
			checkBox.setSelected(settings.getBoolean("requireCopyMoveConfirmation"));
			checkBox.addItemListener(new CopyMoveConfirmationItemListener(this, settings, checkBox));
			add(checkBox, new CC().wrap());
		}

	}

}
