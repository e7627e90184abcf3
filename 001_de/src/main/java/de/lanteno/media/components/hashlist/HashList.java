/*
 * Media hash list, either parsed or newly built: optional creation date, creator info, entries in
 * file order and format version.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.base.Version;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

public class HashList {
    /**
     * Stamped on lists built by HashListFiles.create; read lists keep the version found in the
     * file.
     */
    public static final Version CURRENT_VERSION = Version.parse("1.1");
    private final Instant creationDate;
    private final CreatorInfo creator;
    /**
     * Stored as given, without copying.
     */
    private final List<HashEntry> entries;
    private final Version version;

    HashList(@Nullable Instant creationDate, CreatorInfo creator, List<HashEntry> entries, Version version) {
        this.creationDate = creationDate;
        this.creator = creator;
        this.entries = entries;
        this.version = version;
    }

    Instant getCreationDate() {
        return this.creationDate;
    }

    public CreatorInfo getCreator() {
        return this.creator;
    }

    public List<HashEntry> getEntries() {
        return this.entries;
    }

    public Version getVersion() {
        return this.version;
    }
}
