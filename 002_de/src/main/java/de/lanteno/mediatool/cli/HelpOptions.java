/*
 * Option holder for a help flag that JCommander treats as help.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.Parameter;

public class HelpOptions
{
    @Parameter(names = {"-h", "--help"}, description = "Print usage info", help = true)
    public boolean help;
}
