package de.lanteno.mediatool.transcoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanteno.core.feature.AppStore;
import de.lanteno.core.feature.Feature;
import de.lanteno.datastore.AppStorage;
import de.lanteno.inject.Container2;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.MetadataServices;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Transcoder;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Save As in the transcoding dialog, from a custom preset, saves a new preset beside it. The dialogs are windows,
 * so this runs only where there is a display (the README's test command gives one).
 */
class SavePresetDialogTest {

    @AfterEach
    void clearStorage() {
        MetadataServices.clear();
    }

    @Test
    void saveAsFromACustomPresetKeepsItsFile(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the transcoding dialog needs a display");
        MetadataServices.storageIn(dir);
        // no licence and no transcoder: the built-in presets are left out, the custom ones are kept as the program keeps them
        Container2 container = new Container2();
        container.addModule(binder -> {
            binder.bind(AppStore.class, () -> new AppStore() {
                public boolean isFeatureEnabled(Feature feature) { return false; }
                public boolean isAnyFeatureEnabled(Feature... features) { return false; }
            });
            binder.bind(Transcoder.class, () -> null);
        });
        PresetManager presets = container.getInstance(PresetManager.class);
        CustomConfigLoader config = container.getInstance(CustomConfigLoader.class);
        presets.savePreset(new Preset("My JPEG"), false);
        SwingUtilities.invokeAndWait(() -> {
            // Convert with the custom preset, then Save As under the name the dialog suggests
            TranscodingDialog owner = new TranscodingDialog(null, presets.getPreset("My JPEG"), List.of(), null, null, null,
                    presets, config, null, null, null, null, null, null, null, null, Map.of());
            try { // the title the dialog's content holds, which Save As refreshes
                var title = TranscodingDialog.class.getDeclaredField("titleLabel");
                title.setAccessible(true);
                title.set(owner, new JLabel());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SavePresetDialog saveAs = new SavePresetDialog(owner, owner, "Save As");
            saveAs.buildContent(new JPanel());
            saveAs.onOk();
            owner.dispose();
        });
        try (Stream<Path> files = Files.list(dir.resolve("storage-" + AppStorage.SYSTEM_APP_DIR_KEY).resolve("transcoding-presets/custom"))) {
            assertEquals(2, files.count());
        }
    }
}
