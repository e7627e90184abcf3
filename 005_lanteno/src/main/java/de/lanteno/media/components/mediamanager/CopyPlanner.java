/*
 * Decides what one copy step should do when a source file meets a target entry. The CopyCommand
 * fixed at construction selects a branch in resolveAction. That branch returns the entry to write
 * to, which is either the original target or a sibling with an unused name, or null to skip, and
 * each decision is logged at debug level.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.storage.Entry;
import de.lanteno.storage.file.FileVolumeHelper;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPlanner {

    private final File file;
    private final Entry target;
    private final CopyCommand command;
    private Logger logger = LoggerFactory.getLogger( getClass().getName() );

    public CopyPlanner( File file, Entry target, CopyCommand command ) {
        this.file = file;
        this.target = target;
        this.command = command;
    }

    /**
     * @return <code>null</code>, when the caller should skip
     */
    public Entry resolveAction() {
        // A null command throws NullPointerException here. The cases chain, so RENAME_IF_SAME_SIZE
        // with differing sizes goes on to the newer check and, if that passes, returns target
        // itself. SKIP and constants without a case return null.
        switch ( command ) {
            case OVERWRITE:
                break;
            case RENAME:
                logger.debug( "Renaming {}", file );
                if ( target.isFile() ) {
                    // Only the name of the unused file is reused, so the new entry stays in the
                    // target's parent. A target that is neither file nor directory reaches the
                    // size check, which reports same size and skips it.
                    return target.getParent().file( FileVolumeHelper.findUnusedFile( FileVolumeHelper.toFile( target ), true ).getName() );
                }
                else if ( target.isDirectory() ) {
                    return target.getParent().directory( FileVolumeHelper.findUnusedFile( FileVolumeHelper.toFile( target ), true ).getName() );
                }
                // falling through to next check ...
            case RENAME_IF_SAME_SIZE:
                if ( isSameSize() ) {
                    logger.debug( "Skipping (same size) {}", file );
                    return null;
                }
                // falling through to next check ...
            case OVERWRITE_IF_NEWER:
                if ( !isSourceNewer() ) {
                    logger.debug( "Skipping (not newer) {}", file );
                    return null;
                }
                break;
            case SKIP:
                logger.debug( "Skipping {}", file );
                return null;
            default:
                return null;
        }
        logger.debug( "Copy (optionally replacing) {}", file);
        return target;
    }

    private boolean isSourceNewer() {
        // The check is strictly after: equal timestamps count as not newer, so the copy is
        // skipped.
        return new Date( file.lastModified() ).after( target.getModified() );
    }

    private boolean isSameSize() {
        // A target that is not a regular file always counts as same size.
        return !target.isFile() || Entry.attributesOf( target ).size() == file.length();
    }

    @Override
    public String toString() {
        return String.format( "<File:source=%s, target=%s, command=%s", file.getAbsolutePath(), target.getFilePath().toString(), command.toString() );
    }
}
