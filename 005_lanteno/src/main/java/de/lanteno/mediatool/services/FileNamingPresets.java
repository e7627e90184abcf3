/*
 * Supplies file-naming presets, loading them through the inherited initialization only when
 * CONFIG_OVERRIDE is licensed and otherwise using the preset manager's defaults.
 */
package de.lanteno.mediatool.services;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import de.lanteno.base.Initializable;
import de.lanteno.core.features.AppContext;
import de.lanteno.core.presets.PresetManager;
import de.lanteno.media.components.config.ApplicationContext;

public class FileNamingPresets extends ApplicationContext implements Initializable {

	public static final String FILE_NAMING_PRESETS = "file-naming-presets";

	private final PresetManager presetManager;
	private final AppContext featureChecker;

	@Inject
	public FileNamingPresets(PresetManager presetManager, AppContext featureChecker) {
		super(presetManager);
		this.presetManager = presetManager;
		this.featureChecker = featureChecker;
	}

	@Override
	@PostConstruct
	public void initialize() {
		// The license is read only here, so a change to the override license has no effect until
		// initialize runs again.
		if (featureChecker.isEnabled(MediaToolFeature.CONFIG_OVERRIDE)) {
			super.initialize();
		} else {
			// without config override, use the preset manager's defaults
			presets = presetManager.getDefaultPresets();
		}
	}

}
