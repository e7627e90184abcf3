/*
 * Lazy filtered view of another Listing. Each iterator() call asks the source for a fresh iterator
 * and skips the elements the predicate rejects. Closing this view closes the source.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Iterator;

class FilteredListing<T> implements Listing<T> {

    final Listing<T> source;
    final Predicate<? super T> predicate;

    FilteredListing(final Listing<T> listing, final Predicate<? super T> predicate) {
        this.source = listing;
        this.predicate = predicate;
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public Iterator<T> iterator() {
        return Iterators.filter(source.iterator(), predicate);
    }

}
