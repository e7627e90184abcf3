package de.lanteno.process;

/**
 * The outcome of an installer run: its exit code.
 */
public class InstallerResult {

    private final int exitCode;

    public InstallerResult(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
