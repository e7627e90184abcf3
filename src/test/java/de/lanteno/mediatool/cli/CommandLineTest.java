/*
 * parse registers the command words, options objects and converter factory on a new JCommander,
 * parses the arguments and leaves the values in this test's option fields. Two tests instead start
 * MediaTool in its own JVM through MediaToolProcess and check its exit code and printed output.
 */
package de.lanteno.mediatool.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.cli.command.AudioCompareOptions;
import de.lanteno.mediatool.cli.command.MetadataOptions;
import de.lanteno.mediatool.cli.command.SetDatesOptions;
import de.lanteno.mediatool.cli.command.TranscodeOptions;
import de.lanteno.mediatool.cli.command.VideoCompareOptions;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command words and options as MediaTool.main registers them: global options, the project's
 * converter factory and one options object per command.
 */
class CommandLineTest {

    /**
     * With JUnit's default of one test instance per test method, these objects start fresh in each
     * test, so parsed values do not carry over between tests.
     */
    private final GlobalOptions global = new GlobalOptions();
    private final TranscodeOptions transcode = new TranscodeOptions();
    private final AudioCompareOptions acompare = new AudioCompareOptions();
    private final VideoCompareOptions vcompare = new VideoCompareOptions();
    private final SetDatesOptions movedate = new SetDatesOptions();
    private final MetadataOptions info = new MetadataOptions();

    /**
     * Unknown or missing options make JCommander's parse throw, and the throwing tests rely on
     * that.
     */
    private JCommander parse(String... args) {
        JCommander commander = new JCommander(global);
        commander.addConverterFactory(new ConverterFactory());
        commander.addCommand("transcode", transcode);
        commander.addCommand("acompare", acompare);
        commander.addCommand("vcompare", vcompare);
        commander.addCommand("movedate", movedate);
        commander.addCommand("info", info);
        commander.parse(args);
        return commander;
    }

    @Test
    void helpAloneSelectsNoCommand() {
        JCommander commander = parse("-h");
        assertTrue(global.help);
        // Without a command word, getParsedCommand returns null.
        assertNull(commander.getParsedCommand());
    }

    @Test
    void helpFromMediaToolsStartPrintsTheUsageOfEveryCommand(@TempDir Path dir) throws Exception {
        MediaToolProcess run = MediaToolProcess.run(dir, "-h");
        assertEquals(0, run.exitCode, run.output);
        for (String usage : List.of("transcode [options]", "acompare [options]", "vcompare [options]", "movedate [options]",
                "info [options]")) {
            assertTrue(run.output.contains("Usage: " + usage), run.output);
        }
    }

    @Test
    void transcodeFromMediaToolsStartStopsWithoutInput(@TempDir Path dir) throws Exception {
        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-o=out.mov");
        // The message is JCommander's text for a missing required option, listing both spellings
        // of the input option.
        assertTrue(run.exitCode != 0, run.output);
        assertTrue(run.output.contains("The following option is required: [-i | --input-file]"), run.output);
    }

    @Test
    void transcodeTakesValuesAfterEquals() {
        // The converter factory turns "1.5" into a TimeValue of 1.5 seconds. The preset is not
        // given, so its default value applies.
        assertEquals("transcode", parse("transcode", "-i=in.mov", "-o=out.mov", "-s=1.5").getParsedCommand());
        assertEquals(TimeValue.fromSeconds(1.5), transcode.startOffset);
        assertEquals("ProRes 422", transcode.preset);
    }

    @Test
    void movedateRefusesADateNotInTimestampForm() {
        // The converter's IllegalArgumentException comes through, not a ParameterException.
        assertThrows(IllegalArgumentException.class, () -> parse("movedate", "-d", "yesterday", "a.mov"));
    }

    @Test
    void vcompareNeedsInputsAndOutputFolder() {
        // The first call has an output folder but no inputs, and the second has inputs but no
        // folder.
        assertThrows(ParameterException.class, () -> parse("vcompare", "-o", "."));
        assertThrows(ParameterException.class, () -> parse("vcompare", "a.mov", "b.mov"));
    }

    @Test
    void infoTakesEachFileAsSource() {
        parse("info", "clip.mov");
        assertEquals(1, info.inputFiles.size());
        // Comparing the URI path gives forward slashes whatever the platform's separator is.
        assertTrue(info.inputFiles.get(0).toUri().getPath().endsWith("/clip.mov"));
    }
}
