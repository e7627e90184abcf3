/*
 * Applies a predicate before forwarding. Files that pass reach the delegate's visitFile, and
 * folders that pass are entered without notifying the delegate. Anything rejected is answered with
 * SKIP.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

class FilteredVisitor extends SimpleVisitor {

    final Predicate filter;
    final Visitor delegate;

    FilteredVisitor(Predicate filter, Visitor delegate) {
        this.filter = filter;
        this.delegate = delegate;
    }

    @Override
    public VisitResult visitFolder(Folder folder) {
        if (!filter.apply(folder)) {
            return VisitResult.SKIP;
        }
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        if (!filter.apply(file)) {
            return VisitResult.SKIP;
        }
        return delegate.visitFile(file);
    }
}
