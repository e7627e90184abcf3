/*
 * Supplies the output file for a source item at a given target index.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;

public interface OutputItemProvider {

	RegularFile getOutputItem(SourceItem sourceItem, int targetIndex);
	
}
