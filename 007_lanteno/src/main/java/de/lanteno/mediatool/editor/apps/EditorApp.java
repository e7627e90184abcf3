package de.lanteno.mediatool.editor.apps;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Version;
import de.lanteno.mediatool.services.EditingAppType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One editing application of EditorAppRegistry: its kind, the extension of its project files
 * (null if it has none), the oldest supported version (null for any) and its bundle ids.
 */
class EditorApp {

	private final EditingAppType kind;
	private final String projectExtension;
	private final Version minVersion;
	private final List<String> bundleIds;

	EditorApp(@Nonnull EditingAppType kind, @Nullable String projectExtension, @Nonnull String... bundleIds) {
		this(kind, projectExtension, null, bundleIds);
	}

	EditorApp(@Nonnull EditingAppType kind, @Nullable String projectExtension, @Nullable Version minVersion, @Nonnull String... bundleIds) {
		Preconditions.checkArgument(bundleIds.length > 0, "at least one bundle id");
		this.kind = kind;
		this.projectExtension = projectExtension;
		this.minVersion = minVersion;
		this.bundleIds = ImmutableList.copyOf(bundleIds);
	}

	EditingAppType getKind() {
		return kind;
	}

	String getProjectExtension() {
		return projectExtension;
	}

	List<String> getBundleIds() {
		return bundleIds;
	}

	boolean isVersionSupported(@Nonnull Version version) {
		return minVersion == null || version.isAtLeast(minVersion);
	}
}
