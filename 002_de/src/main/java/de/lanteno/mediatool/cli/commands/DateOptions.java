/*
 * Option fields for shifting file dates: the files and the target date.
 */
package de.lanteno.mediatool.cli.commands;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Command line options used by {@link SetModificationDatesCommand}
 */
public class DateOptions
{
    @Parameter(description =  "Input files")
    public List<File> inputFiles = new ArrayList<>();

    /**
     * Required; DateConverter parses it, so the text must follow the yyyy-mm-dd hh:mm:ss form.
     */
    @Parameter(names = {"-d", "--date"}, required = true, description = "Date that the earliest file should have after the change")
    public Date date;

    @Parameter(names = {"-h", "--help"}, description = "Print usage info", help = true)
    public boolean help = false;
}
