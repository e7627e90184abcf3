/*
 * Pairs one computed file mapping with its ValidationIssue. MappingsUpdateWorker validates the
 * pair's second file and publishes one such result per mapped item.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Pair;

import java.io.File;

public class MappingResult {
    private final Pair<File, File> preset;
    private final ValidationIssue result;

    public MappingResult(Pair<File, File> preset, ValidationIssue result) {
        this.preset = preset;
        this.result = result;
    }

    public Pair<File, File> getPreset() {
        return preset;
    }

    public ValidationIssue getResult() {
        return result;
    }
}
