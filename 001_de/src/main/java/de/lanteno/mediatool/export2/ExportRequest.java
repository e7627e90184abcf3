/*
 * Carries the descriptive-metadata store and an owner window for a component provider keyed to the
 * preset manager and its presets dialog classes; both fields are marked for injection.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class ExportRequest extends ComponentProvider<PresetManager, ManageMetaDataPresetsDialog> {

	@InjectedField
	private final DescriptiveMetadataStore service;

	@InjectedField
	private Window window;

	ExportRequest(final DescriptiveMetadataStore service) {
		super(PresetManager.class, ManageMetaDataPresetsDialog.class);
		this.service = service;
	}

	/**
	 * Hands back the store given at construction.
	 */
	public DescriptiveMetadataStore createInjector() {
		return service;
	}

	public Window getWindow() {
		return window;
	}

	/**
	 * Returns this request so the setter can be chained right after creation.
	 */
	public ExportRequest setWindow(final Window window) {
		this.window = window;
		return this;
	}

}
