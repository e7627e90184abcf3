/*
 * Accepts nodes whose isHidden() is true, and a null node raises NullPointerException.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

class HiddenPredicate implements Predicate<FsNode> {

    @Override
    public boolean apply(FsNode file) {
        return matches(file);
    }

    public boolean matches(FsNode file) {
        return file.isHidden();
    }
}
