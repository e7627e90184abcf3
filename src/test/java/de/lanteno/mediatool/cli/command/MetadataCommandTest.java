package de.lanteno.mediatool.cli.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.google.common.base.Suppliers;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.inject.Container2;
import de.lanteno.jni.Library;
import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.ConverterFactory;
import de.lanteno.mediatool.cli.GlobalOptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The info command as MediaTool's command line joins it: its options parsed by JCommander with the
 * program's converters, bound into the container, the command run on a movie the program writes.
 */
class MetadataCommandTest {

    @Test
    void printsContainerAndBoxInfoOfAMovie(@TempDir Path dir) throws Exception {
        Library.load(FFmpegLibrary.class);
        Path movie = TestMovies.mjpegMovie(dir, "clip.mov", 2);

        MetadataOptions options = new MetadataOptions();
        JCommander commander = new JCommander(new GlobalOptions());
        commander.addConverterFactory(new ConverterFactory());
        commander.addCommand("info", options);
        commander.parse("info", movie.toString());
        MetadataCommand command = new Container2()
                .addModule(b -> b.bind(MetadataOptions.class, Suppliers.ofInstance(options)))
                .getInstance(MetadataCommand.class);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            command.run();
        }
        finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("Input " + options.inputFiles.get(0).toUri()), printed);
        assertTrue(printed.contains("Additional iso base container info"), printed);
        assertTrue(printed.contains("<container-format>Mov</container-format>"), printed);
        assertTrue(printed.contains("<frame-sample-size>32x16</frame-sample-size>"), printed);
        assertTrue(printed.contains("Moov atom found"), printed);
    }
}
