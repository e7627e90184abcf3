package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.integration.LutImportAction;
import de.lanteno.mediatool.lut.EditorApp;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.swing2.SwingApplication;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Single button that runs the clear-temporary-data action, and one LUT import toggle per editor app
 * whose LUT folders were found.
 */
public class GeneralPreferencesPanel extends JPanel {

	public GeneralPreferencesPanel(final SwingApplication appContext, DataStore settings, LutSyncService lutSync) {

		setLayout(new MigLayout("fillx"));

		// Obtained from the injector so its @Inject fields are set; a plain new would leave them
		// null.
		final ClearTmpDataAction clearTmpDataAction = appContext.getInjector().getInstance(ClearTmpDataAction.class);
		JButton btn = new JButton(clearTmpDataAction);
		add(btn);
		// A toggle only for an app whose LUT folders were found: applyLuts reads the app's found locations.
		for (EditorApp app : EditorApp.values()) {
			if (lutSync.hasLuts(app)) {
				add(new JCheckBox(new LutImportAction(settings, lutSync, app)), "newline");
			}
		}
	}

}
