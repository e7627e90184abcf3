package de.lanteno.mediatool.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import de.lanteno.content.IoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for the metadata info command. Input files are the positional arguments.
 */
@Parameters(commandDescription = "Print the metadata of media files")
public class MetadataOptions {
    @Parameter(required = true, description = "Input files")
    public List<IoSource> inputFiles = new ArrayList<>();

    @Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
    public boolean        help       = false;
}
