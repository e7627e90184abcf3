package de.lanteno.media.components.index;

import de.lanteno.content.FileObject;
import de.lanteno.file.FileHelper;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCopyTask
{
    public static enum OverwriteMode
    {
        OVERWRITE,
        OVERWRITE_IF_NEWER,
        OVERWRITE_IF_DIFFERENT_SIZE,
        RENAME,
        SKIP
    }

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    private final File source;

    private final FileObject target;

    private final OverwriteMode overwriteMode;

    public FileCopyTask(File source, FileObject target, OverwriteMode overwriteMode)
    {
        this.source = source;
        this.target = target;
        this.overwriteMode = overwriteMode;
    }

    /**
     * Returns the object to copy to, or null when the copy is skipped. For RENAME it is a child of
     * target.getParent() named by FileHelper.resolveAvailable.
     */
    public FileObject execute()
    {
        switch (overwriteMode)
        {
            case OVERWRITE:
                break;

            case RENAME:
                logger.debug("Renaming {}", source);
                if (target.isFile())
                {
                    return target.getParent().writableChild(
                        FileHelper.resolveAvailable(new File(target.toUri()), true).getName());
                }
                else if (target.isFolder())
                {
                    return target.getParent().readableChild(
                        FileHelper.resolveAvailable(new File(target.toUri()), true).getName());
                }

            // Skips when the target is not a file or already has the source's size. Otherwise it
            // falls through, so the date check below also applies.
            case OVERWRITE_IF_DIFFERENT_SIZE:
                if (isDifferentSize())
                {
                    logger.debug("Skipping (same size) {}", source);
                    return null;
                }

            case OVERWRITE_IF_NEWER:
                // Copies only when the source's modification time is strictly after the target's.
                if (isSourceNewer() == false)
                {
                    logger.debug("Skipping (not newer) {}", source);
                    return null;
                }
                break;

            case SKIP:
                logger.debug("Skipping {}", source);
                return null;
            default:
                return null;
        }

        logger.debug("Copy (optionally replacing) {}", source);
        return target;
    }

    private boolean isSourceNewer()
    {
        return new Date(source.lastModified()).after(target.getLastModified());
    }

    /**
     * True when the target is not a file or already has the source's size.
     */
    private boolean isDifferentSize()
    {
        return target.isFile() == false
            || FileObject.toEntry(target).getSize() == source.length();
    }

    @Override
    public String toString()
    {
        return String.format(
            "<File:source=%s, target=%s, command=%s",
            source.getAbsolutePath(),
            target.getPath().toString(),
            overwriteMode.toString());
    }
}
