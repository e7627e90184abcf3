/*
 * Pairs a file that could not be imported with the error raised; describe gives the file name, a
 * colon, a line break and the error message.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.base.LineSeparators;

import java.io.File;

class ImportFailure {
    private final File file;

    private final Throwable error;

    public ImportFailure(File file, Throwable error) {
        this.file = file;
        this.error = error;
    }

    public String describe() {
        return file.getName() + ": " + LineSeparators.get() + error.getMessage();
    }
}
