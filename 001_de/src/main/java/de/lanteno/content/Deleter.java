/*
 * Deletes each file when it is visited, and each folder in postVisitFolder after its entries,
 * logging when a logger is given. In strict mode an IOException from a delete or from visitError
 * is rethrown unchecked. Otherwise a failed delete is logged as a warning, or ignored without a
 * logger, and the visit continues. Exceptions from delete other than IOException propagate in both
 * modes.
 */
package de.lanteno.content;

import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class Deleter implements Visitor {
    private final Logger logger;
    private final boolean strict;

    /**
     * A null logger means nothing is logged; strict chooses between rethrowing and continuing on
     * I/O failures.
     */
    Deleter(@Nullable Logger logger, boolean strict) {
        this.logger = logger;
        this.strict = strict;
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        try {
            if (logger != null) {
                logger.debug("deleting item: {}", file.getName());
            }
            file.delete();
        } catch (Exception e) {
            // FsNode.delete passes I/O errors on undeclared; anything else propagates.
            if (!(e instanceof IOException)) {
                throw e;
            }
            if (strict) {
                throw sneakyThrow(e);
            }
            if (logger != null) {
                logger.warn("failed deleting item", e);
            }
        }
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult postVisitFolder(Folder folder) {
        try {
            if (logger != null) {
                logger.debug("deleting folder: {}", folder.getName());
            }
            folder.delete();
        } catch (Exception e) {
            // FsNode.delete passes I/O errors on undeclared; anything else propagates.
            if (!(e instanceof IOException)) {
                throw e;
            }
            if (strict) {
                throw sneakyThrow(e);
            }
            if (logger != null) {
                logger.warn("failed deleting folder", e);
            }
        }
        return VisitResult.CONTINUE;
    }

    /**
     * Lenient mode drops a reported error without logging it, unlike a failed delete.
     */
    @Override
    public VisitResult visitError(IOException e) {
        if (strict) {
            throw sneakyThrow(e);
        }
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFolder(Folder folder) {
        return VisitResult.CONTINUE;
    }

    /**
     * This is the same unchecked rethrow as in the other visitors: E is inferred as
     * RuntimeException, so the IOException passes undeclared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
