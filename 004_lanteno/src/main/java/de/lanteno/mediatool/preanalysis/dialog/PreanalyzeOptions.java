/*
 * Holds one embedded settings panel built at construction, so every getOptions call on an instance
 * returns that same panel.
 */
package de.lanteno.mediatool.preanalysis.dialog;

import de.lanteno.mediatool.PreanalysisSettingsPanel;

public class PreanalyzeOptions {

	private final PreanalysisSettingsPanel options;
	
	public PreanalyzeOptions() {
		options = PreanalysisSettingsPanel.builder()
				.embedded(true)
				.build();
	}

	public PreanalysisSettingsPanel getOptions() {
		return options;
	}

}
