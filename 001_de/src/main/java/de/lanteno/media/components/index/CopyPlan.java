/*
 * Decides, for one source file and one target node, where a copy should go under a given CopyMode.
 * resolveTarget returns the node to write, or null to skip the copy. RENAME resolves a sibling
 * name obtained from availableFile. The conditional modes compare the source's size and
 * modification time with the target's.
 */
package de.lanteno.media.components.index;

import static de.lanteno.file.FileUtils.availableFile;
import static de.lanteno.file.FileUtils.fromResource;

import de.lanteno.content.FsNode;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPlan {

    private final File source;
    private final FsNode target;
    private final CopyMode mode;
    private Logger log = LoggerFactory.getLogger(getClass().getName());

    public CopyPlan(File source, FsNode target, CopyMode mode) {
        this.source = source;
        this.target = target;
        this.mode = mode;
    }

    public FsNode resolveTarget() {
        switch (mode) {
            case SKIP:
                log.debug("Skipping {}", source);
                return null;
            case RENAME:
                log.debug("Renaming {}", source);
                if (target.isFile()) {
                    // Resolves the name that availableFile gives for the target inside the
                    // target's own containing folder, so the result is a sibling of the original.
                    return target.getContainingFolder().resolveFile(availableFile(fromResource(target), true).getName());
                } else if (target.isDirectory()) {
                    return target.getContainingFolder().resolveFolder(availableFile(fromResource(target), true).getName());
                }
            // A RENAME target that is neither a file nor a folder returns nothing above and falls
            // into this case.
            case OVERWRITE_IF_DIFFERENT_SIZE:
                if (hasSameSize()) {
                    log.debug("Skipping (same size) {}", source);
                    return null;
                }
            // Reached directly or by falling through from the size case, so
            // OVERWRITE_IF_DIFFERENT_SIZE also requires the source to be newer than the target.
            case OVERWRITE_IF_NEWER:
                if (!isNewer()) {
                    log.debug("Skipping (not newer) {}", source);
                    return null;
                }
                break;
            case OVERWRITE:
                break;
            default:
                return null;
        }
        log.debug("Copy (optionally replacing) {}", source);
        return target;
    }

    private boolean isNewer() {
        // Compares the source's modification time with the target's creation time, not with the
        // target's modification time.
        return new Date(source.lastModified()).after(target.getCreationTime());
    }

    private boolean hasSameSize() {
        // A target that is not a file counts as the same size, so folders are always skipped in
        // size mode.
        return !target.isFile() || FsNode.toFile(target).getSize() == source.length();
    }

    @Override
    public String toString() {
        return String.format("<File:source=%s, target=%s, command=%s", source.getAbsolutePath(), target.getPath().toString(), mode.toString());
    }

}
