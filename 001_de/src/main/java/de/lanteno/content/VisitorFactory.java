/*
 * Builds deleting and size-counting visitors in strict or lenient form. Strict ones rethrow I/O
 * errors, and lenient ones carry on.
 */
package de.lanteno.content;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class VisitorFactory {
    /**
     * The no-argument variant passes a null logger, so nothing is logged. createStrictVisitor
     * yields a strict Deleter typed only as Visitor.
     */
    public static Visitor createStrictVisitor() {
        return createStrictVisitor(null);
    }

    public static Visitor createStrictVisitor(@Nullable Logger optionalLogger) {
        return new Deleter(optionalLogger, true);
    }

    public static Deleter createLenientDeleter() {
        return createLenientDeleter(null);
    }

    public static Deleter createLenientDeleter(@Nullable Logger optionalLogger) {
        return new Deleter(optionalLogger, false);
    }

    public static SizeCounter createStrictSizeCounter() {
        return new SizeCounter(true);
    }

    public static SizeCounter createLenientSizeCounter() {
        return new SizeCounter(false);
    }
}
