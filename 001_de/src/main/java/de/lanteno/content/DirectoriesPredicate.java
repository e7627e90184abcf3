/*
 * Accepts only non-null nodes that report isDirectory; apply and matches give the same answer.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

class DirectoriesPredicate implements Predicate<FsNode> {

    @Override
    public boolean apply(FsNode file) {
        return matches(file);
    }

    public boolean matches(FsNode file) {
        return file != null && file.isDirectory();
    }
}
