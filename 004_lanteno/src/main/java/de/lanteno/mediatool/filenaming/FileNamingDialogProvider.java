/*
 * Creates a new FileNamingDialogBuilder on each call from three injected fields, so injection must
 * have filled them before createDialogBuilder is used.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class FileNamingDialogProvider {

	@Inject FileNamingDialogState dialogState;
	@Inject VariableRegistry appContext;
	@Inject CustomConfigLoader mediaLibrary;

	public FileNamingDialogBuilder createDialogBuilder() {
		return new FileNamingDialogBuilder(dialogState, appContext, mediaLibrary);
	}
}
