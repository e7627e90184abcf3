/*
 * Sets up app storage in a temp directory, loads the custom config and builds a
 * DescriptiveMetadataStore, then drives a TagEditor on the Swing event thread. The first test
 * records the tags the combo offers for a clip already tagged beach. The second selects the first
 * tag of a preset and clicks Remove. Both tests point the storage directory properties at the temp
 * folder before AppStorage is created, and clear them afterwards.
 */
package de.lanteno.mediatool.ui.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.StorageOptions;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.export2.MetaDataPreset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The clip's tag field offers the known tags that the clip does not carry yet; Remove takes the
 * selected tag off a metadata preset.
 */
class TagEditorTest {

    @Test
    void tagFieldOffersKnownTagsTheClipLacks() throws Exception {
        Path dir = Files.createTempDirectory("tageditor");
        String[] keys = {AppStorage.APP_DIR_KEY, AppStorage.SYSTEM_APP_DIR_KEY, AppStorage.CACHE_DIR_KEY, AppStorage.TMP_DIR_KEY};
        for (String key : keys) {
            // Each storage key becomes a system property that names its own subfolder, so
            // AppStorage reads and writes only inside the temp directory.
            System.setProperty(key, Files.createDirectories(dir.resolve(key)).toString());
        }
        try {
            AppStorage storage = new AppStorage(new StorageOptions(false));
            // storage.run and config.run come before the store is built, since the store receives
            // both.
            storage.run();
            CustomConfigLoader config = new CustomConfigLoader(storage);
            config.run();
            DescriptiveMetadataStore store = new DescriptiveMetadataStore(storage, null, null, config);
            // There are two known tags and the clip below carries only beach, so interview is the
            // one left to offer.
            store.addTag(new MediaItemId("beach"));
            store.addTag(new MediaItemId("interview"));

            DescriptiveMetaData clip = new DescriptiveMetaData();
            clip.addItems(new MediaItemId("beach"));
            List<Object> tags = new ArrayList<>();
            // The editor is built and read inside invokeAndWait so the Swing components are
            // touched only on the event thread. The list is filled there and read after the call
            // returns.
            SwingUtilities.invokeAndWait(() -> {
                TagEditor editor = new TagEditor(clip, store);
                editor.buildUi();
                ComboBoxModel<?> offered = editor.getTagCombo().getModel();
                for (int i = 0; i < offered.getSize(); i++) {
                    tags.add(offered.getElementAt(i));
                }
            });
            assertEquals(List.of(new MediaItemId("interview")), tags);
        } finally {
            for (String key : keys) {
                // The properties are cleared even on failure so that later tests do not inherit
                // these storage paths.
                System.clearProperty(key);
            }
        }
    }

    @Test
    void removeTakesTheSelectedTagOffAPreset() throws Exception {
        Path dir = Files.createTempDirectory("tageditor");
        String[] keys = {AppStorage.APP_DIR_KEY, AppStorage.SYSTEM_APP_DIR_KEY, AppStorage.CACHE_DIR_KEY, AppStorage.TMP_DIR_KEY};
        for (String key : keys) {
            System.setProperty(key, Files.createDirectories(dir.resolve(key)).toString());
        }
        try {
            AppStorage storage = new AppStorage(new StorageOptions(false));
            storage.run();
            CustomConfigLoader config = new CustomConfigLoader(storage);
            config.run();
            DescriptiveMetadataStore store = new DescriptiveMetadataStore(storage, null, null, config);
            MetaDataPreset preset = MetaDataPreset.create();
            preset.addItems(new MediaItemId("beach"), new MediaItemId("interview"));
            SwingUtilities.invokeAndWait(() -> {
                TagEditor editor = new TagEditor(preset, store);
                editor.buildUi();
                // Index 0 is beach, the first tag added to the preset.
                editor.getTagList().setSelectedIndex(0);
                editor.getRemoveButton().doClick();
            });
            assertEquals(List.of(new MediaItemId("interview")), preset.getItems());
        } finally {
            for (String key : keys) {
                System.clearProperty(key);
            }
        }
    }
}
