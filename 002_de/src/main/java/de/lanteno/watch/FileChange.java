/*
 * Immutable pairing of a file with the kind of change found for it. toString prints the file's
 * path and then the change type.
 */
package de.lanteno.watch;

import de.lanteno.storage.Change;
import de.lanteno.storage.ChangeType;
import de.lanteno.content.RegularFile;

class FileChange implements Change {

    private final RegularFile file;
    private final ChangeType type;

    FileChange(RegularFile file, ChangeType type) {
        this.file = file;
        this.type = type;
    }

	@Override
    public RegularFile getFile() {
		return file;
	}

	@Override
    public ChangeType getType() {
		return type;
	}

    @Override
    public String toString() {
        return file.getPath() + " " + type;
    }
}
