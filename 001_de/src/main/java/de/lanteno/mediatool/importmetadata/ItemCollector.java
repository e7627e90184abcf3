/*
 * Adds every regular file that the visitor reaches to the given list, then returns the default
 * SimpleVisitor result so that traversal continues.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.util.List;

class ItemCollector extends SimpleVisitor {
	final List items;
	final ImportMetadataModel model;

	ItemCollector(ImportMetadataModel model, List items) {
		this.model = model;
		this.items = items;
	}

	@Override public VisitResult visitFile(RegularFile f) {
		items.add(f);
		return super.visitFile(f);
	}
}
