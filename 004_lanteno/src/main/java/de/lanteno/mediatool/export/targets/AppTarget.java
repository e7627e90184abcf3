/*
 * Describes one editing application: its type, an optional project file extension, an optional
 * minimum version and one or more bundle identifiers.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.base.Version;
import de.lanteno.mediatool.services.EditingAppType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Valid bundle IDs for given application type, as well as other properties
 */
public class AppTarget {
	private final EditingAppType product;
	private final String fileExtension;

	private final Version versionRange;
	private final List<String> bundleIds;

	public AppTarget(@Nonnull EditingAppType product, @Nullable String fileExtension, @Nonnull String... bundleIds) {
		this(product, fileExtension, null, bundleIds);
	}

	public AppTarget(@Nonnull EditingAppType product, @Nullable String fileExtension, @Nullable Version versionRange, @Nonnull String... bundleIds) {
		this.product = product;
		this.fileExtension = fileExtension;

		// At least one bundle ID is required; an empty array fails with IllegalStateException.
		Preconditions.checkState(bundleIds.length != 0);
		this.versionRange = versionRange;
		// Copied into an unmodifiable list, so later changes to the caller's array do not show
		// through.
		this.bundleIds = Collections.unmodifiableList(Lists.newArrayList(bundleIds));
	}

	public EditingAppType getProduct() {
		return product;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public List<String> getBundleIds() {
		return bundleIds;
	}

	public boolean matchesVersion(Version version) {
		// Without a bound every version matches; otherwise the result comes from isAtLeast against
		// the stored bound.
		return versionRange == null || version.isAtLeast(this.versionRange);
	}
}
