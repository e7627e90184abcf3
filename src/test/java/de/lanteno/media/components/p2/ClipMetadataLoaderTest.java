package de.lanteno.media.components.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.file.FileVolume;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shots of a P2 card, as its format's handler reads them from the clip XML files. */
class ClipMetadataLoaderTest {

    /** A clip with a name and a global clip ID is one shot, though the loader keeps it under both keys. */
    @Test
    void clipWithNameAndIdIsOneShot(@TempDir Path dir) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("CONTENTS/CLIP")).resolve("0001AB.XML"),
                "<P2Main><ClipContent><ClipName>0001AB</ClipName><GlobalClipID>060A2B34</GlobalClipID>"
                        + "<EssenceList><Video/></EssenceList><ClipMetadata/></ClipContent></P2Main>");
        Files.write(Files.createDirectories(dir.resolve("CONTENTS/AVCLIP")).resolve("060A2B34.MXF"), new byte[1]);
        ClipMetadataLoader loader = (ClipMetadataLoader) P2Format.getInstance().createHandler(FileVolume.open(dir.toFile()).getRoot());

        loader.parse();

        assertEquals(1, loader.getShots().size());
    }
}
