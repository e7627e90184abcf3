package de.lanteno.mediatool.export.targets;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.base.VersionInfo;
import de.lanteno.mediatool.services.ExportApplicationType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Valid bundle IDs for given application type, as well as other properties
 */
class AppTarget {
	private final ExportApplicationType product;
	private final String fileExtension;

	private final VersionInfo versionRange;
	private final List<String> bundleIds;

	/**
	 * Targets built this way carry no version range, so they accept every version.
	 */
	AppTarget(@Nonnull ExportApplicationType product, @Nullable String fileExtension, @Nonnull String... bundleIds) {
		this(product, fileExtension, null, bundleIds);
	}

	AppTarget(@Nonnull ExportApplicationType product, @Nullable String fileExtension, @Nullable VersionInfo versionRange, @Nonnull String... bundleIds) {
		this.product = product;
		this.fileExtension = fileExtension;

		// At least one bundle ID is required. An empty list throws IllegalStateException at
		// construction.
		Preconditions.checkState(bundleIds.length != 0);
		this.versionRange = versionRange;
		this.bundleIds = Collections.unmodifiableList(Lists.newArrayList(bundleIds));
	}

	ExportApplicationType getProduct() {
		return product;
	}

	String getFileExtension() {
		return fileExtension;
	}

	List<String> getBundleIds() {
		return bundleIds;
	}

	/**
	 * A null range accepts any version. Otherwise `version` must be non-null and satisfy the
	 * range.
	 */
	boolean matchesVersion(VersionInfo version) {
		return versionRange == null || version.satisfies(this.versionRange);
	}
}
