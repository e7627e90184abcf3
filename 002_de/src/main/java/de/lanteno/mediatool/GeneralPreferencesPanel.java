package de.lanteno.mediatool;

import de.lanteno.swing2.SwingApplication;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Single button that runs the clear-temporary-data action.
 */
class GeneralPreferencesPanel extends JPanel {

	public GeneralPreferencesPanel(final SwingApplication appContext) {

		setLayout(new MigLayout("fillx"));

		// Obtained from the injector so its @Inject fields are set; a plain new would leave them
		// null.
		final ClearTmpDataAction clearTmpDataAction = appContext.getInjector().getInstance(ClearTmpDataAction.class);
		JButton btn = new JButton(clearTmpDataAction);
		add(btn);
	}

}
