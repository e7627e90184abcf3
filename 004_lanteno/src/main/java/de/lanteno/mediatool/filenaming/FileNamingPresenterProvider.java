/*
 * Creates a fresh FileNamingPresenterBuilder on each call from five injected fields; the loader
 * injected as fileNamingSource fills the builder's mediaLibrary slot.
 */
package de.lanteno.mediatool.filenaming;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lookup.ItemLookup;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class FileNamingPresenterProvider {

	@Inject FileNamingDialogProvider dialogProvider;
	@Inject VariableRegistry appContext;
	@Inject FileNameEvaluator fileNamingStore;
	private @Inject CustomConfigLoader fileNamingSource;
	private @Inject ItemLookup mediaSource;

	public FileNamingPresenterBuilder createPresenter() {
		return new FileNamingPresenterBuilder(dialogProvider, appContext, fileNamingStore, fileNamingSource, mediaSource);
	}

}
