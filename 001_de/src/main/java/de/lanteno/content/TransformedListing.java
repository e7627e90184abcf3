/*
 * Lazy mapped view of another Listing. Each iterator() call wraps a fresh source iterator with
 * Iterators.transform, which applies the function to each element as it is read. close delegates
 * to the source.
 */
package de.lanteno.content;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Iterator;

class TransformedListing<F, T> implements Listing<T> {

    final Listing<F> source;
    final Function<? super F, ? extends T> function;

    TransformedListing(final Listing<F> listing, final Function<? super F, ? extends T> function) {
        this.source = listing;
        this.function = function;
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public Iterator<T> iterator() {
        return Iterators.transform(source.iterator(), function);
    }

}
