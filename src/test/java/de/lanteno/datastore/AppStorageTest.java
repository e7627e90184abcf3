/*
 * Redirects all four of AppStorage's directories into a fresh temporary directory, then runs two
 * AppStorage instances one after the other against the same files.
 */
package de.lanteno.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Settings put into the app's data store are saved to data-store.json in the app directory and
 * come back on the next start; transient ones do not.
 */
class AppStorageTest {

    @Test
    void savedSettingsSurviveARestart() throws IOException {
        Path dir = Files.createTempDirectory("appstorage");
        // All four directory properties point below the temp directory, so neither run touches
        // real app, system, cache or temp folders.
        System.setProperty(AppStorage.APP_DIR_KEY, dir.resolve("app").toString());
        System.setProperty(AppStorage.SYSTEM_APP_DIR_KEY, dir.resolve("system").toString());
        System.setProperty(AppStorage.CACHE_DIR_KEY, dir.resolve("cache").toString());
        System.setProperty(AppStorage.TMP_DIR_KEY, dir.resolve("tmp").toString());

        try {
            restart(dir);
        } finally {
            // The properties are cleared in finally, so later tests never inherit the temporary
            // directories, even when an assertion fails.
            for (String key : new String[] {AppStorage.APP_DIR_KEY, AppStorage.SYSTEM_APP_DIR_KEY, AppStorage.CACHE_DIR_KEY, AppStorage.TMP_DIR_KEY}) {
                System.clearProperty(key);
            }
        }
    }

    private static void restart(Path dir) throws IOException {
        // run must come before getDataStore, because it sets up the store from the directory
        // properties.
        AppStorage first = new AppStorage(new StorageOptions(false));
        first.run();
        first.getDataStore().putString("lastFolder", "/media/card");
        first.getDataStore().putTransientString("session", "one");
        ((FileDataStore) first.getDataStore()).save();

        // A new instance stands for the next start; it can only see what the first one saved to
        // disk.
        AppStorage second = new AppStorage(new StorageOptions(false));
        second.run();
        assertEquals("/media/card", second.getDataStore().getString("lastFolder"));
        assertNull(second.getDataStore().getString("session"));
        // The store also reports the temp directory under TMP_DIR_NAME, taken from the TMP_DIR_KEY
        // property.
        assertEquals(dir.resolve("tmp").toString(), second.getDataStore().getString(AppStorage.TMP_DIR_NAME));
    }
}
