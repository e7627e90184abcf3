/*
 * Describes three JCommander command-line flags. Each boolean stays false unless one of its names
 * appears on the command line, and Lombok supplies the accessors the caller reads them through.
 */
package de.lanteno.me;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Parameters
public class PreInitCommand {
    @Parameter(names = {"--debug", "-d"}, description = "Prints extra debug information and pretty-prints JSON output")
    private boolean debug;

    @Parameter(names = {"--enable-gpl"}, description = "Allows to start Media Engine with gpl licensed FFmpeg")
    private boolean enableGPL;

    @Parameter(names = {"--gpl-check-only"}, description = "Only check the current FFmpeg license configuration and return/exit correspondingly")
    private boolean GPLCheckOnly;
}
