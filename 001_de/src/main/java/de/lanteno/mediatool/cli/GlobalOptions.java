/*
 * Holds the options given before any command; JCommander sets help when -h or --help appears.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.Parameter;

@SuppressWarnings("javadoc")
public class GlobalOptions {
    @Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
    public boolean help;
}
