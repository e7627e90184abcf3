/*
 * A named filter over ViewItems. It is either a folder filter for one ContentType2, named after
 * that type and backed by FolderPredicate, or a label paired with any predicate. accepts delegates
 * to that predicate. Equality and hash code use only the label, so two filters with the same label
 * are equal even when their predicates differ.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.content.ContentType2;

public class ViewerFilter {

    ContentType2 folder;
    private String label;
    private final Predicate<ViewItem> predicate;

    public ViewerFilter(ContentType2 folderFormat) {
        this.folder = folderFormat;
        this.label = folderFormat.getName();
        this.predicate = new FolderPredicate(this);
    }

    public ViewerFilter(String label, Predicate<ViewItem> predicate) {
        this.label = label;
        this.predicate = predicate;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public boolean accepts(ViewItem item) {
        return predicate.apply(item);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ViewerFilter)) {
            return false;
        }
        return ((ViewerFilter) obj).label.equals(this.label);
    }

    @Override
    public int hashCode() {
        return this.label.hashCode();
    }
}
