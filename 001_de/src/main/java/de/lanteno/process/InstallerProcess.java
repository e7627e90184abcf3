package de.lanteno.process;

/**
 * Runs a downloaded installer and reports its exit code.
 */
public class InstallerProcess extends ProcessRunner<InstallerResult> {

    public InstallerProcess(String installerPath) {
        super(installerPath);
    }

    @Override
    protected InstallerResult handleExit(int exitValue) {
        return new InstallerResult(exitValue);
    }
}
