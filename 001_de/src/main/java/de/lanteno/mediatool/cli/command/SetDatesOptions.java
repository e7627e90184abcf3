/*
 * Options of the set-dates command: the files to change and the date the earliest of them should
 * get.
 */
package de.lanteno.mediatool.cli.command;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetDatesOptions {
    /**
     * required = true on both fields makes JCommander reject a command line that lacks input files
     * or -d.
     */
    @Parameter(required = true, description = "Input files")
    public List<File>      inputFiles     = new ArrayList<>();

    @Parameter(names = { "-d", "--date" }, required = true, description = "Date that the earliest file should have after the change")
    public Date           date;

    @Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
    public boolean        help           = false;
}
