/*
 * Creates a fresh FileNamingBuilder on each call, all of them sharing the one injected
 * configuration loader.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class FileNamingFactory {
	private final CustomConfigLoader components;

	@Inject
	public FileNamingFactory(CustomConfigLoader components) {
		this.components = components;
	}
	
	public FileNamingBuilder create() {
		return new FileNamingBuilder(components);
	}
}
