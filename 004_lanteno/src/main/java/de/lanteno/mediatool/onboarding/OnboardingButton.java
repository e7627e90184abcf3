/*
 * Buttons of the onboarding window, each pairing a display label with a tracking name. All four
 * constants pass a label, so hasLabel is true for each.
 */
package de.lanteno.mediatool.onboarding;

import javax.annotation.Nullable;

enum OnboardingButton {
    NEXT("Next", null),
    WATCH("Watch Video", "Getting Started videos"),
    CLOSE("Close", "Onboarding window close"),
    GET_STARTED("Get Started", "Get Started");

    @Nullable private final String label;
    /**
     * Null only for NEXT; the other three carry a name.
     */
    @Nullable private final String trackingName;

    OnboardingButton(@Nullable String label, @Nullable String trackingName) {
        this.label = label;
        this.trackingName = trackingName;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getTrackingName() {
        return trackingName;
    }

    public boolean hasLabel() {
        return label != null;
    }
}
