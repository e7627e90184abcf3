/*
 * Writes a small metadata CSV in UTF-16, lets ImportFormat parse it and pick the matching import
 * action, then runs that action's parseMetadata and checks the metadata built for each row. The
 * second test covers a row shorter than the header, which must still yield a clip with its missing
 * columns unset.
 */
package de.lanteno.mediatool.importmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanteno.file.FileUtils;
import de.lanteno.media.components.cache.csv.CsvSerializer;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.csvimport.CsvResolveImport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV import job: a UTF-16 metadata CSV is read by the registered format, which hands it to
 * the CSV import action; each row becomes one clip's metadata, keyed by its clip path.
 */
class CsvImportTest {

    @Test
    @SuppressWarnings("unchecked")
    void csvRowsBecomeClipMetadata(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("clips.csv").toFile();
        // File name and clip directory together make up the clip's URL, and the remaining columns
        // map onto metadata fields.
        Files.writeString(csv.toPath(), "File Name,Clip Directory,Description,Scene,Good Take\n"
                + "A001.mov,/media/day1,first take,12,1\n", StandardCharsets.UTF_16);

        ParsedMetadata<?> parsed = ImportFormat.parseItem(FileUtils.toItem(csv), null);
        // Exactly one action class must be found for this header, so a different match or an extra
        // one fails the set comparison.
        Set<Class<? extends MetadataImportAction<?>>> actions = ImportFormat.findActionClasses(null, parsed);
        assertEquals(Set.of(CsvResolveImport.class), actions);

        // The parsed result is cast to the CSV record list that the action's constructor takes,
        // and this unchecked cast is why the method suppresses the warning.
        CsvResolveImport<Object> action = new CsvResolveImport<>(null, null, null, null, null,
                (ParsedMetadata<List<CSVRecord>>) parsed, new CsvSerializer());
        List<DescriptiveMetaData> clips = action.parseMetadata(null);

        assertEquals(1, clips.size());
        DescriptiveMetaData clip = clips.get(0);
        assertEquals(Path.of("/media/day1", "A001.mov").toUri().toURL(), clip.getContextInfo().getUrl());
        assertEquals("first take", clip.getDescription());
        assertEquals("12", clip.getScene());
        // A Good Take value of 1 is expected to come back as five stars.
        assertEquals(Rating.FIVE_STARS, clip.getRating());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRowWithoutItsTrailingEmptyColumnsIsStillRead(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("clips.csv").toFile();
        Files.writeString(csv.toPath(), "File Name,Clip Directory,Description,Scene,Good Take\n"
                + "A001.mov,/media/day1,first take,12,1\n"
                + "A002.mov,/media/day1,second take\n", StandardCharsets.UTF_16);

        CsvResolveImport<Object> action = new CsvResolveImport<>(null, null, null, null, null,
                (ParsedMetadata<List<CSVRecord>>) ImportFormat.parseItem(FileUtils.toItem(csv), null), new CsvSerializer());
        List<DescriptiveMetaData> clips = action.parseMetadata(null);

        assertEquals(2, clips.size());
        assertEquals("second take", clips.get(1).getDescription());
        // An absent Scene column gives null, not an empty string.
        assertNull(clips.get(1).getScene());
        assertEquals(Path.of("/media/day1", "A002.mov").toUri().toURL(), clips.get(1).getContextInfo().getUrl());
    }
}
