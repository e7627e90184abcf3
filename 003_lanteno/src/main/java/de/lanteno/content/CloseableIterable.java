/*
 * An Iterable that is also a Closeable resource, with default methods that release it once it is
 * consumed: forEach closes it after the loop, and stream() ties close to the stream's own close.
 * The static transform and filter helpers build lazy views over another CloseableIterable, and
 * their close passes straight to the wrapped one, so closing the outermost view closes the source.
 */
package de.lanteno.content;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface CloseableIterable<T> extends Closeable, Iterable<T>
{
    
    default void close()
    {
        // might be overwritten by implementing classes
    }

    default Optional<T> findFirst()
    {
        // Closing the stream in try-with-resources runs the onClose hook from stream(), so this
        // iterable is closed even when only the first element is read. A null first element makes
        // Stream.findFirst throw NullPointerException.
        try ( Stream<T> stream = stream() ) {
            return stream.findFirst ();
        }
    }

    default public void forEach( Consumer<? super T> action )
    {
        Objects.requireNonNull ( action );
        // close() throws no checked exception here, so there is none to wrap.
        try ( CloseableIterable<T> thiz = this ) {
            for ( T t : this ) {
                action.accept ( t );
            }
        }
    }

    /**
     * Sequential stream. Closing the stream closes this iterable.
     */
    default public Stream<T> stream()
    {
        return StreamSupport.stream ( spliterator (), false ).onClose( this::close );
    }
    
    static <F, T> CloseableIterable<T> transform( final CloseableIterable<F> fromIterable,
            final Function<? super F, ? extends T> function )
    {
        return new CloseableIterable<T> ()
        {
            @Override
            public void close()
            {
                fromIterable.close ();
            }
            
            @Override
            public Iterator<T> iterator()
            {
                // Each call wraps a fresh iterator from the source, and the function is applied
                // lazily as next() is called.
                return Iterators.transform ( fromIterable.iterator (), function );
            }
        };
    }
    
    static <T> CloseableIterable<T> filter( final CloseableIterable<T> unfiltered,
            final Predicate<? super T> predicate )
    {
        return new CloseableIterable<T> ()
        {
            @Override
            public void close()
            {
                unfiltered.close ();
            }
            
            @Override
            public Iterator<T> iterator()
            {
                // Elements failing the predicate are skipped lazily during iteration.
                return Iterators.filter ( unfiltered.iterator (), predicate );
            }
        };
    }

}
