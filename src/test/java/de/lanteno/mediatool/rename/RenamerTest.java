package de.lanteno.mediatool.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rename job's plan: a pattern without a target folder names the new file beside the old one, in
 * the clip's own folder.
 */
class RenamerTest {

    @Test
    void theNewNameStaysInTheClipsFolder(@TempDir Path dir) throws Exception {
        Path clip = Files.createFile(Files.createDirectories(dir.resolve("card")).resolve("clip_a.mov"));
        Renamer renamer = new Renamer();
        renamer.expressionFactory = new VariableRegistry();
        renamer.expressionFactory.run();
        RenameSettings settings = new RenameSettings(VariableContext.BATCH_RENAME);
        settings.setPattern("${basename}${separator}renamed.${extension}");

        Pair<RegularFile, RegularFile> plan = renamer.planRename(SourceItem.of(FileUtils.toItem(clip.toFile())), 0, settings);

        assertEquals(dir.resolve("card/clip_a-renamed.mov").toString(), FileUtils.fromResource(plan.second).getPath());
    }

    @Test
    void anEmptySearchTextLeavesTheNewNameAsIs(@TempDir Path dir) throws Exception {
        Path clip = Files.createFile(Files.createDirectories(dir.resolve("card")).resolve("clip_a.mov"));
        Renamer renamer = new Renamer();
        renamer.expressionFactory = new VariableRegistry();
        renamer.expressionFactory.run();
        RenameSettings settings = new RenameSettings(VariableContext.BATCH_RENAME);
        settings.setPattern("${basename}${separator}renamed.${extension}");
        settings.replaceOriginalProperty().set("");
        settings.replaceWithProperty().set("x");

        Pair<RegularFile, RegularFile> plan = renamer.planRename(SourceItem.of(FileUtils.toItem(clip.toFile())), 0, settings);

        assertEquals(dir.resolve("card/clip_a-renamed.mov").toString(), FileUtils.fromResource(plan.second).getPath());
    }
}
