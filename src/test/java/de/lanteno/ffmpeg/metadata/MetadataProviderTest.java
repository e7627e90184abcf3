package de.lanteno.ffmpeg.metadata;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanteno.content.Adaptable;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.streams.MediaContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's metadata provider (MediaMetadataCache's ffmpeg provider) turns away what it cannot
 * read before any native work: empty content, content that is no IoSource, types it does not give.
 */
class MetadataProviderTest {

    @Test
    void rejectsUnreadableInput(@TempDir Path dir) throws Exception {
        MetadataProvider provider = new MetadataProvider();
        File empty = Files.createFile(dir.resolve("empty.mov")).toFile();
        assertThrows(IOException.class, () -> provider.getMetaData(FileUtils.toContent(empty), MediaContainer.class));
        Adaptable notContent = new Adaptable() {
            @Override
            public <T> T adaptTo(Class<T> type) {
                return null;
            }
        };
        assertThrows(IllegalArgumentException.class, () -> provider.getMetaData(notContent, MediaContainer.class));
        assertThrows(IllegalArgumentException.class, () -> provider.getMetaData(FileUtils.toContent(empty), String.class));
    }
}
