package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.files.ModifiableFile;

/**
 * Matches files whose name equals the given one exactly, with case taken into account.
 */
class SameNamePredicate implements Predicate<ModifiableFile> {
	final String name;
	final ItemRenamer owner;

	SameNamePredicate(ItemRenamer owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public boolean matchesName(ModifiableFile file) {
		return name.equals(file.getName());
	}

	@Override
	public boolean apply(Object input) {
		return matchesName((ModifiableFile) input);
	}
}
