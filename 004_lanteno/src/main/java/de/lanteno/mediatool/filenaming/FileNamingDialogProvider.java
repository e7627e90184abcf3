package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.builder.ComponentBuilder;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class FileNamingDialogProvider {

	@Inject FileNamingDialogState dialogState;
	@Inject VariableRegistry appContext;
	@Inject ComponentBuilder mediaLibrary;

	/**
	 * Every call creates a new builder sharing the injected dialog state and services.
	 */
	public FileNamingDialogBuilder createDialogBuilder() {
		return new FileNamingDialogBuilder(dialogState, appContext, mediaLibrary);
	}
}
