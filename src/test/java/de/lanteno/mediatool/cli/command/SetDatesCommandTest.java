/*
 * Runs the program's movedate command as a separate process through MediaToolProcess, on files in
 * a JUnit temporary directory, and checks the exit code, the printed output and the files'
 * modification times afterwards. Each test writes its own files and sets their times before the
 * run. Tests share no state.
 */
package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.mediatool.cli.MediaToolProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The movedate command run from MediaTool's start: the earliest file gets the date, the others keep their
 * distance to it; without the date the command stops with its option error.
 */
class SetDatesCommandTest {

    @Test
    void shiftsTheFileDatesSoTheEarliestGetsTheDate(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "a");
        Path b = Files.writeString(dir.resolve("b.txt"), "b");
        // Timestamp.valueOf reads the text in the machine's time zone, and the assertions below
        // convert their expected dates the same way, so the checks hold in any zone.
        Files.setLastModifiedTime(a, FileTime.fromMillis(Timestamp.valueOf("2020-01-01 10:00:00").getTime()));
        Files.setLastModifiedTime(b, FileTime.fromMillis(Timestamp.valueOf("2020-01-01 12:30:00").getTime()));

        // The command takes the target date after -d and then the files whose times it moves.
        MediaToolProcess run = MediaToolProcess.run(dir, "movedate", "-d", "2024-05-01 08:00:00", a.toString(), b.toString());

        assertEquals(0, run.exitCode, run.output);
        // a was the earliest, at 10:00, so it gets exactly 2024-05-01 08:00. b was 2 h 30 min
        // later at 12:30, so it lands at 10:30 on the new day.
        assertEquals(Timestamp.valueOf("2024-05-01 08:00:00").getTime(), Files.getLastModifiedTime(a).toMillis());
        assertEquals(Timestamp.valueOf("2024-05-01 10:30:00").getTime(), Files.getLastModifiedTime(b).toMillis());
    }

    @Test
    void leavesAMissingFileOutOfTheEarliestDate(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "a");
        Path b = Files.writeString(dir.resolve("b.txt"), "b");
        Files.setLastModifiedTime(a, FileTime.fromMillis(Timestamp.valueOf("2020-01-01 10:00:00").getTime()));
        Files.setLastModifiedTime(b, FileTime.fromMillis(Timestamp.valueOf("2020-01-01 12:30:00").getTime()));

        // A path that does not exist sits between the two real files.
        MediaToolProcess run = MediaToolProcess.run(dir, "movedate", "-d", "2024-05-01 08:00:00", a.toString(),
                dir.resolve("missing.txt").toString(), b.toString());

        // Exit code 0 and the same times as in the first test: the missing file neither fails the
        // command nor shifts the earliest date.
        assertEquals(0, run.exitCode, run.output);
        assertEquals(Timestamp.valueOf("2024-05-01 08:00:00").getTime(), Files.getLastModifiedTime(a).toMillis());
        assertEquals(Timestamp.valueOf("2024-05-01 10:30:00").getTime(), Files.getLastModifiedTime(b).toMillis());
    }

    @Test
    void stopsWithoutTheDate(@TempDir Path dir) throws Exception {
        // No -d is given, so the command's option check rejects the call before any file is read;
        // the asserted text is that check's message.
        MediaToolProcess run = MediaToolProcess.run(dir, "movedate", "a.txt");
        assertNotEquals(0, run.exitCode);
        assertTrue(run.output.contains("The following option is required: [-d | --date]"), run.output);
    }
}
