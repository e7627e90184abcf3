package de.lanteno.mediatool.editor.apps;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Version;
import de.lanteno.mediatool.export.targets.AppTarget;
import de.lanteno.mediatool.services.EditingAppType;
import de.lanteno.mediatool.services.EditingApplication;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class EditorAppRegistry {

	private static final Set<AppTarget> editorApps = Sets.newHashSet();

    static {
    	editorApps.add(new AppTarget(EditingAppType.FINAL_CUT_PRO, null,
                "com.apple.FinalCutPro"));
    	editorApps.add(new AppTarget(EditingAppType.ADOBE_PREMIERE_PRO, "prproj",
                "com.adobe.AdobePremierePro",
                "com.adobe.PremierePro.CC10", "com.adobe.PremierePro.CC11", "com.adobe.PremierePro.CC12",
                "com.adobe.PremierePro.CC13", "com.adobe.PremierePro.14", "com.adobe.PremierePro.15",
                "com.adobe.PremierePro.22", "com.adobe.PremierePro.23", "com.adobe.PremierePro.24"));
    	editorApps.add(new AppTarget(EditingAppType.DAVINCI_RESOLVE, "drp", Version.parse("16.1"),
                "com.blackmagic-design.DaVinciResolveAppStore", "com.blackmagic-design.DaVinciResolveLite",
                "com.blackmagic-design.DaVinciResolve"));
    }

    /**
     * Bundle ids from all entries are merged into a fresh set, so callers cannot modify the
     * registry.
     */
    public static Set<String> getBundleIds() {
        return editorApps.stream()
                .flatMap(e -> e.getBundleIds().stream())
                .collect(Collectors.toSet());
    }

    /**
     * The Final Cut Pro entry has a null extension; the filter keeps it out of the result.
     */
    public static Set<String> getProjectExtensions() {
        return editorApps.stream().map(AppTarget::getFileExtension)
                .filter(Objects::nonNull).collect(Collectors.toSet());
    }

    // An app without a known version is accepted for any matching kind; an EditingApplication's id
    // is its version (OpenWithApp)
    public static boolean isSupported(final EditingApplication installedApp) {
        // Only entries of the same kind are checked, so an unknown kind yields false. A null or
        // empty version short-circuits before Version.parse, which therefore never sees a blank
        // string.
        return editorApps.stream()
                .filter(e -> e.getProduct().equals(installedApp.getType()))
                .anyMatch(e -> Strings.isNullOrEmpty(installedApp.getId())
                                || e.matchesVersion(Version.parse(installedApp.getId())));
    }

}
