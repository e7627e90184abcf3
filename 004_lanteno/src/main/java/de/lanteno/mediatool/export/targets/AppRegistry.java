/*
 * Static registry of the known export target applications, built once in the static initializer.
 * allBundleIds and allFileExtensions gather values across all targets, skipping targets that have
 * no extension, and matches decides whether an application's type and version fit a registered
 * target.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.VersionInfo;
import de.lanteno.mediatool.services.ExportApplication;
import de.lanteno.mediatool.services.ExportApplicationType;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Application registry, provides bundle IDs, file extensions and version matching for known export applications
 */
public class AppRegistry {
	/**
	 * Filled only in the static block and never exposed, so callers see only the derived
	 * collections.
	 */
	private final static Set<AppTarget> targets = Sets.newHashSet();

	static {
		targets.add(new AppTarget(ExportApplicationType.FINAL_CUT_PRO,
				null,
				"com.apple.FinalCutPro"));
		targets.add(new AppTarget(ExportApplicationType.ADOBE_PREMIERE_PRO,
				"prproj",
				"com.adobe.AdobePremierePro",
				"com.adobe.PremierePro.CC10",
				"com.adobe.PremierePro.CC11",
				"com.adobe.PremierePro.CC12",
				"com.adobe.PremierePro.CC13",
				"com.adobe.PremierePro.14",
				"com.adobe.PremierePro.15",
				"com.adobe.PremierePro.16"));
		targets.add(new AppTarget(ExportApplicationType.DAVINCI_RESOLVE,
				"drp",
				VersionInfo.parse("16.1"),
				"com.blackmagic-design.DaVinciResolveAppStore",
				"com.blackmagic-design.DaVinciResolveLite",
				"com.blackmagic-design.DaVinciResolve"));
	}

	public static Set<String> allBundleIds() {
		return targets.stream().flatMap(t -> t.getBundleIds().stream()).collect(Collectors.toSet());
	}

	public static Set<String> allFileExtensions() {
		return targets.stream().map(AppTarget::getFileExtension).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/**
	 * True when some target has the same type and either the application reports no version or its
	 * parsed version satisfies that target's bound; an empty version matches without any parsing,
	 * and a type with no registered target never matches.
	 */
	public static boolean matches(ExportApplication outApp) {
		return targets.stream()
				.filter(t -> t.getProduct().equals(outApp.getType()))
				.anyMatch(t -> Strings.isNullOrEmpty(outApp.getVersion())
						|| t.matchesVersion(VersionInfo.parse(outApp.getVersion())));
	}
}
