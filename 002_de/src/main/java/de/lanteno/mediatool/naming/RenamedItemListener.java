/*
 * Callback that renameAll invokes once for each file it moved successfully.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.content.RegularFile;

@FunctionalInterface
public interface RenamedItemListener {
    void onRenamedItem(RegularFile newItem);
}
