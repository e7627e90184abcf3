/*
 * Lists the applications an export can be opened with, each keyed by a bundle identifier. Each
 * constant looks up its ApplicationDesc once, when the enum constants are created. fromBundleId
 * and fromName map stored strings back to constants, ignoring case, and fall back to DEFAULT.
 * toString supplies the label shown to users.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.applicationservices.ApplicationLookup;
import de.lanteno.mediatool.Resources;

public enum ExportTargetApp {

    DEFAULT("DEFAULT"),
    FINAL_CUT_PRO("com.apple.FinalCutPro"),
    ADOBE_PREMIERE_PRO("com.adobe.AdobePremierePro");

    final String bundleId;
    private final ApplicationDesc application;

    ExportTargetApp(String bundleId) {
        this.bundleId = bundleId;
        // The lookup may return null; getApplication then returns null and toString falls back to
        // the bundle identifier.
        this.application = ApplicationLookup.findApplicationByName(bundleId);
    }

    public ApplicationDesc getApplication() {
        return application;
    }

    protected static ExportTargetApp fromBundleId(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            for (ExportTargetApp target : values()) {
                if (value.equalsIgnoreCase(target.bundleId)) {
                    return target;
                }
            }
        }
        // Null, empty or unmatched input all yield DEFAULT; input that differs from a bundle
        // identifier only in case still matches.
        return DEFAULT;
    }

    static ExportTargetApp fromName(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            for (ExportTargetApp target : values()) {
                // Matches against the constant's enum name, not its bundle identifier or display
                // label.
                if (target.name().equalsIgnoreCase(value)) {
                    return target;
                }
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        if (equals(DEFAULT)) {
            // DEFAULT shows a localized label instead of its placeholder bundle identifier.
            return Resources.getString("ExportFcpXmlDialog.ExportApplication.Default");
        } else {
            return application != null ? application.getDisplayName() : bundleId;
        }
    }
}
