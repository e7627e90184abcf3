package de.lanteno.watch;

import de.lanteno.storage.Change;
import de.lanteno.storage.ChangeType;
import de.lanteno.storage.ModifiableFile;

/**
 * Pairs a file with the kind of change found for it; both fields are fixed at construction.
 */
class FileChange implements Change {

    private final ModifiableFile file;
    private final ChangeType type;

    FileChange(ModifiableFile file, ChangeType type) {
        this.file = file;
        this.type = type;
    }

	@Override
    public ModifiableFile getFile() {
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
