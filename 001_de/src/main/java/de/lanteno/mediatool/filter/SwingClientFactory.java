/*
 * Process-wide factory for Swing UI parts. configure stores the application config on the first
 * call only and ignores later calls, and getInstance throws until configure has run. Each getView
 * or getController call builds a new HistogramPanel or TogglePanel, and createSession builds a
 * CategoryPanel with the stored config.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.navigator.CategoryPanel;
import de.lanteno.mediatool.navigator.FlaggedPanel;
import de.lanteno.mediatool.navigator.PanelType;

public class SwingClientFactory implements PanelHost {
	private static SwingClientFactory instance;
	private SwingApplication clientConfig;

	public static void configure(SwingApplication clientConfig) {
		if (instance == null) {
			instance = new SwingClientFactory(clientConfig);
		}
	}
	
	public static SwingClientFactory getInstance() {
		if (instance == null) {
			throw new IllegalStateException("SwingClientFactory needs to be configured first");
		}
		return instance;
	}
	
	private SwingClientFactory(SwingApplication clientConfig) {
		this.clientConfig = clientConfig;
	}

	@Override
	public ColorPanelView getView() {
		return new HistogramPanel();
	}

	@Override
	public ItemListController getController() {
		return new TogglePanel();
	}

	@Override
	public FlaggedPanel createSession(PanelType key) {
		return new CategoryPanel(clientConfig, key);
	}
}
