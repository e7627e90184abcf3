/*
 * Maps one source item and its zero-based position in the submitted batch to the file the
 * conversion writes.
 */
package de.lanteno.media.components.options;

import de.lanteno.media.components.SourceItem;

import java.io.File;

public interface OutputFileResolver {
    File getOutputFile(SourceItem sourceItem, int position);
}
