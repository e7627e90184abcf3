/*
 * Checks that the licence feature checker grants nothing when its storage yields no licence or
 * fails while reading one. A stub storage built around a supplier feeds the checker, and each test
 * asserts refusal for single features, the full engine bundle and the any-of query.
 */
package de.lanteno.me.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanteno.inject.license.License;
import de.lanteno.inject.license.LicenseStorage;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Without a usable licence the engine refuses every feature.
 */
class LicenseFeatureCheckerTest {

    /**
     * Only getLicense reaches the supplier, so each test decides per call whether a licence comes
     * back, nothing comes back or an exception is thrown; install, update and parseLicense throw,
     * so a checker that tried to install or parse a licence here would fail the test.
     */
    private static LicenseStorage storage(Supplier<License> license) {
        return new LicenseStorage() {
            @Override
            public License getLicense() {
                return license.get();
            }

            @Override
            public String getLicenseString() {
                return null;
            }

            @Override
            public void install(String l) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void remove() {
            }

            @Override
            public void update(String l) {
                throw new UnsupportedOperationException();
            }

            @Override
            public License parseLicense(String l) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    void noLicenceRefusesEveryEngineFeature() {
        final LicenseFeatureChecker checker = new LicenseFeatureChecker(storage(() -> null));
        for (MediaEngineFeature feature : MediaEngineFeature.values()) {
            // The feature name is the failure message, so a failure names the feature that was
            // granted.
            assertFalse(checker.hasPermission(feature), feature.name());
        }
        assertFalse(checker.hasPermission(FeatureBundle.MEDIA_ENGINE_ALL));
        assertFalse(checker.hasAnyPermission(MediaEngineFeature.values()));
    }

    @Test
    void unreadableLicenceCountsAsNone() {
        // The supplier throws on every call; the checker has to turn this into a refusal, since an
        // escaping exception would fail the test before the assertions run.
        final LicenseFeatureChecker checker = new LicenseFeatureChecker(storage(() -> {
            throw new IllegalStateException("signature does not match");
        }));
        assertFalse(checker.hasPermission(MediaEngineFeature.META_DATA));
        assertFalse(checker.hasAnyPermission(MediaEngineFeature.THUMBNAILS, MediaEngineFeature.TRANSCODING));
    }
}
