/*
 * Matches files whose name equals the given name exactly, case included. ItemRenamer uses it to
 * find siblings that already carry the proposed name.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.RegularFile;

class SameNamePredicate implements Predicate<RegularFile> {
	final String name;
	final ItemRenamer owner;

	SameNamePredicate(ItemRenamer owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public boolean matchesName(RegularFile file) {
		return name.equals(file.getName());
	}

	@Override
	public boolean apply(Object input) {
		return matchesName((RegularFile) input);
	}
}
