/*
 * Immutable pairing of one planned rename, as an input/output file pair, with the validation issue
 * for its output, or null when none was found.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;

public class PreviewMapping {
    private final Pair<RegularFile, RegularFile> result;
    private final ValidationIssue issue;


    public PreviewMapping(Pair<RegularFile, RegularFile> result,
                          ValidationIssue issue)
    {
        this.result = result;
        this.issue = issue;
    }


    public Pair<RegularFile, RegularFile> getResult()
    {
        return result;
    }

    public ValidationIssue getIssue()
    {
        return issue;
    }
}
