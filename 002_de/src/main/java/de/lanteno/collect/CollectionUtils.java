package de.lanteno.collect;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils {

    /**
     * @param coll     assume not null
     * @param supp     assume not null
     * @param quant    how often call supp.get
     */
    public static <T> void fill(Collection<? super T> coll, Supplier<T> supp, int quant) {

        // A quant of zero or less adds nothing and never calls the supplier.
        for (int i = 0; i < quant; i++) {

            coll.add(supp.get());
        }
    }

    /**
     * @param <T>  whatever name
     * @param coll assume not null
     * @param supp  iterator
     * @throws NullPointerException if null collection or iterator. iterator can be empty though.
     */
    public static <T> void addAll(Collection<? super T> coll,final Iterator<T> supp) {

        // Both checks run before any element is added, so a null argument leaves the collection
        // unchanged.
        Preconditions.checkNotNull(coll,"null collection");
        Preconditions.checkNotNull(supp,"null iterator");
        while (supp.hasNext()) {

            coll.add(supp.next());
        }
    }

    public static <T> void addAll(Collection<? super T> coll, final Iterable<T> supp) {

        // A null iterable throws NullPointerException here, before the checks in the iterator
        // overload run.
        addAll(coll,supp.iterator());
    }

    public static <T> void addAll(final Collection<? super T> collection, T... toAdd) {

        Preconditions.checkNotNull(collection, "null collection");
        // A null toAdd array throws NullPointerException. Null elements are added as they come.
        for (final T elem : toAdd) {
            collection.add(elem);
        }
    }
}
