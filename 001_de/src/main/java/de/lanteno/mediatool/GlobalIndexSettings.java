/*
 * Advances the stored global file index after a rename: if the settings hold a variable named
 * "globalIndex", its value plus the written file count is stored under "fileNamingGlobalIndex".
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.variables.VariableBinding;

public class GlobalIndexSettings {
	public static void saveGlobalIndexSetting(RenameSettings settings, int writtenFilesCount, DataStore ds) {
		VariableBinding globalIndexBinding = 
				settings.getExtraVariables().stream().filter(binding -> binding.getDefinition().getName().equals("globalIndex")).findFirst().orElse(null);
		if (globalIndexBinding != null) {
			// Example: a value of 10 with 3 files written stores 13. The value must be an Integer.
			ds.putInt("fileNamingGlobalIndex", (Integer)globalIndexBinding.getProperty().getValue() + writtenFilesCount);
		}
	}
}
