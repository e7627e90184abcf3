package de.lanteno.mediatool.rename;

import de.lanteno.content.RegularFile;

/**
 * Called once per file after its move and metadata move succeeded.
 */
@FunctionalInterface
public interface RenamedItemListener {

    void onRenamedItem(RegularFile renamedItem);
}
