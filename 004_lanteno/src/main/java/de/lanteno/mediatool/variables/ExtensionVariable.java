/*
 * Uses the holder's EXTENSION option when present. Only when it is absent does the orElseGet
 * fallback run: it casts the stream source to MediaInput, turns it into a File and passes the file
 * name to IndexStore.getExtension.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.core.MediaInput;
import de.lanteno.core.util.IndexStore;

import java.util.Set;

class ExtensionVariable extends Variable {

	ExtensionVariable(String key, String title, String desc, Set<ItemKind> supportedMediaTypes, Set<VariableOption> annos) {
		super(key, title, desc, supportedMediaTypes, annos);
	}

	@Override
	public Object getValue(final VideoStreamHolder itemHolder) {
		return itemHolder.getOption(VariableOption.EXTENSION).orElseGet(() -> {
			return IndexStore.getExtension(IndexStore.toFile((MediaInput) itemHolder.getStream().getSource()).getName());
		});
	}
}
