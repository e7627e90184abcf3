package de.lanteno.media.components.metadata;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.StorageOptions;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.RootsIndexer;
import de.lanteno.support.events.DefaultEventBus;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The program's metadata cache and descriptive store over a storage in a test's folder, started as
 * the services start them. storageIn points the storage folders' system properties at a test's folder,
 * clear() drops them again.
 */
public final class MetadataServices {

    private static final String[] KEYS = {AppStorage.APP_DIR_KEY, AppStorage.SYSTEM_APP_DIR_KEY, AppStorage.CACHE_DIR_KEY, AppStorage.TMP_DIR_KEY};
    public final CustomConfigLoader config;
    public final DefaultEventBus bus = new DefaultEventBus();
    public final RootsIndexer roots;
    public final DescriptiveMetadataStore store;
    public final MediaMetadataCache cache;

    public MetadataServices(Path dir) throws Exception {
        storageIn(dir);
        AppStorage storage = new AppStorage(new StorageOptions(false));
        storage.run();
        config = new CustomConfigLoader(storage);
        config.run();
        roots = new RootsIndexer(config, bus, new LockFactory());
        roots.run();
        store = new DescriptiveMetadataStore(storage, roots, null, config);
        cache = new MediaMetadataCache(null, storage, config, store, bus, roots, null);
    }

    public static void storageIn(Path dir) throws Exception {
        for (String key : KEYS) {
            System.setProperty(key, Files.createDirectories(dir.resolve("storage-" + key)).toString());
        }
    }

    public static void clear() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }
}
