/*
 * Holds one registered external LUT source: its name, its category, the folder LUTs are copied
 * from, the folder they are copied into, and include and exclude path lists. The pattern strings
 * become FsPath values once, at construction, so the copier can compare them against node paths
 * during each traversal.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;

import java.util.Arrays;

import javax.annotation.Nonnull;

class ExternalLutFolder {

	@Nonnull private final String name;
	@Nonnull private final LutCategory category;
	@Nonnull private final Folder sourceFolder;
	@Nonnull private final Folder targetFolder;
	@Nonnull private final FsPath[] includes;
	@Nonnull private final FsPath[] excludes;

	ExternalLutFolder(@Nonnull final String name,
					  @Nonnull final LutCategory category,
					  @Nonnull final Folder sourceFolder,
					  @Nonnull final Folder targetFolder,
					  @Nonnull final String[] includes,
					  @Nonnull final String[] excludes) {
		this.name = name;
		this.category = category;
		this.sourceFolder = sourceFolder;
		this.targetFolder = targetFolder;
		// Each string becomes one FsPath. An empty array gives an empty array, which the copier
		// treats as no restriction.
		this.includes = Arrays.stream(includes).map(c -> FsPath.of(c)).toArray(i -> new FsPath[i]);
		this.excludes = Arrays.stream(excludes).map(c -> FsPath.of(c)).toArray(i -> new FsPath[i]);
	}

	@Nonnull
	public String getName() {
		return name;
	}

	@Nonnull
	public LutCategory getCategory() {
		return category;
	}

	@Nonnull
	Folder getSourceFolder() {
		return sourceFolder;
	}

	@Nonnull
	Folder getTargetFolder() {
		return targetFolder;
	}

	@Nonnull
	FsPath[] getIncludes() {
		return includes;
	}

	@Nonnull
	FsPath[] getExcludes() {
		return excludes;
	}

	@Override
	public boolean equals(final Object o) {
		// Equality uses only name and category. In a hash set, two registrations with the same
		// pair count as one, even if their folders or patterns differ.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExternalLutFolder that = (ExternalLutFolder) o;

		if (!getName().equals(that.getName())) return false;
		return getCategory() == that.getCategory();
	}

	@Override
	public int hashCode() {
		int result = getName() != null ? getName().hashCode() : 0;
		result = 31 * result + (getCategory() != null ? getCategory().hashCode() : 0);
		return result;
	}

}
