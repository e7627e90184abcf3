/*
 * Returns a new FileNamingPresetBuilder on each call, since its constructor is package-private.
 */
package de.lanteno.mediatool.rename;

public class FileNamingPresetBuilderFactory {
    public FileNamingPresetBuilder createBuilder() {
        return new FileNamingPresetBuilder();
    }
}
