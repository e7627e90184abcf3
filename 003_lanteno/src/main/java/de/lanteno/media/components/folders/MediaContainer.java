/*
 * Base for a detected media container: a root folder paired with the format that recognised it.
 * Subclasses decide which files count as essence and how shots are parsed, looked up and replaced.
 * toString reports the root and the format name.
 */
package de.lanteno.media.components.folders;

import com.google.common.base.MoreObjects;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;

import java.util.List;

public abstract class MediaContainer {
    protected final Folder root;
    protected final MediaFormat format;

    public MediaContainer(Folder root, MediaFormat format) {
        this.root = root;
        this.format = format;
    }

    public Folder getRoot() {
        return root;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getFormatName() {
        return format.getName();
    }

    public abstract boolean containsEssence(RegularFile file);

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("root", root)
                .add("type", getFormatName())
                .toString();
    }

    public abstract void parse();

    /**
     * Implementations return the role the file plays together with the shot it belongs to, or null
     * when no shot holds it.
     */
    public abstract Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile file);

    public abstract List<Clip2> getShots();

    public abstract void setShots(List<Clip2> shots);
}
