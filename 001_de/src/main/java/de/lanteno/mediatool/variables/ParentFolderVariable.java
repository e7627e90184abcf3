/*
 * Returns the name of the ancestor folder that lies folderLevels steps above the file, so level 1
 * is the direct parent.
 */
package de.lanteno.mediatool.variables;

import java.io.File;
import java.util.Set;

class ParentFolderVariable extends FileVariable {

	ParentFolderVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	protected Object computeValue(File file, EvaluationContext context) {
		Integer folderLevels = context.getValue(VariableDefinition.folderLevels).orElseGet(VariableDefinition.folderLevels::getDefaultValue);
		if (folderLevels <= 0) {
			return null;
		}
		// For /a/b/c.mov, level 2 gives "a". If the parents run out first, as with level 5, the
		// count stays above zero and null is returned, just as for levels of zero or less.
		for (; folderLevels > 0; folderLevels--) {
			if (file.getParentFile() == null) {
				break;
			}
			file = file.getParentFile();
		}
		if (folderLevels==0 && file!=null) {
			return file.getName();
		}
		return null;
	}

}
