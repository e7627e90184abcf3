/*
 * Saves a selected plan through one ArchiveViewModel, then opens a second model over the same
 * config. An ArchivePlanLoader with a stubbed plan list runs on it, and the test checks that the
 * saved plan is selected again.
 */
package de.lanteno.mediatool.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.datastore.FileDataStore;
import de.lanteno.media.components.archiware.ArchivePlan;
import de.lanteno.media.components.config.CustomConfigLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The plan saved when the archive dialog was last used is selected again when it opens.
 */
class ArchivePlanLoaderTest {

    @Test
    void restoresThePlanSavedByTheDialog() throws Exception {
        // The instance initializer sets the loader's settings to a FileDataStore, so both view
        // models save to and read from the same store object.
        CustomConfigLoader config = new CustomConfigLoader(null) {{ settings = new FileDataStore(); }};
        ArchiveViewModel saved = new ArchiveViewModel(null, config, Collections.emptyList(), null);
        saved.selectedPlan.setValue(new ArchivePlan("b", ""));
        saved.saveSettings();

        ArchiveViewModel reopened = new ArchiveViewModel(null, config, Collections.emptyList(), null);
        ArchivePlanLoader loader = new ArchivePlanLoader(reopened) {
            @Override protected List<ArchivePlan> loadPlans() {
                // Plan "a" comes first, so selecting "b" shows that the saved choice was applied.
                return Arrays.asList(new ArchivePlan("a", ""), new ArchivePlan("b", ""));
            }
        };
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch opens at the first state change. Its await result is not checked, so after a
        // timeout the assertion below decides the outcome.
        reopened.state.addListener((property, old, state) -> loaded.countDown());
        loader.run();
        loaded.await(10, TimeUnit.SECONDS);

        assertEquals("b", reopened.selectedPlan.get().getName());
    }
}
