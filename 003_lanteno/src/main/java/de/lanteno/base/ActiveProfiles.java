/*
 * Holds one ordered, duplicate-free set of active profile names. getProfiles fills an empty set
 * from the system property named by PROFILES_PROPERTY, and setProfiles replaces the whole set.
 * Both methods lock the set's own monitor while changing it.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveProfiles {
    public static final String PROFILES_PROPERTY = "de.lanteno.config.profiles.active";

    private static final Logger LOG = LoggerFactory.getLogger(ActiveProfiles.class);
    private static ActiveProfiles instance = null;
    private final Set<String> profiles = new LinkedHashSet<>();

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static ActiveProfiles getInstance() {
        if (instance == null) {
            instance = new ActiveProfiles();
        }

        return instance;
    }

    public String[] getProfiles() {
        synchronized (profiles) {
            // The property is read only while the set is empty, so names given to setProfiles take
            // precedence over it.
            if (profiles.isEmpty()) {
                String profilesProperty = System.getProperty(PROFILES_PROPERTY);
                if (TextUtils.hasNonWhitespace(profilesProperty)) {
                    // The property text goes through TextUtils.removeWhitespace and then
                    // splitCommas before being validated and stored.
                    setProfiles(TextUtils.splitCommas(TextUtils.removeWhitespace(profilesProperty)));
                }
            }
        }
        return profiles.toArray(new String[0]);
    }

    public void setProfiles(String... values) {
        Preconditions.checkNotNull(values, "Profile array must not be null");
        synchronized (profiles) {
            // The set is cleared before any value is validated, so an invalid entry leaves only
            // the names accepted before it.
            profiles.clear();
            for (String profile : values) {
                validateProfile(profile);
                profiles.add(profile);
            }
        }
    }

    private void validateProfile(String profile) {
        if (!TextUtils.hasNonWhitespace(profile)) {
            throw new IllegalArgumentException("Invalid profile [" + profile + "]: must contain text");
        }

        // Only the first character is checked, so "!dev" is rejected.
        if (profile.charAt(0) == '!') {
            throw new IllegalArgumentException("Invalid profile [" + profile + "]: must not begin with ! operator");
        }
    }
}
