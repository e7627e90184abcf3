/*
 * Closable Iterable whose default close does nothing; wrappers such as FilteredListing override
 * close to close their source. forEach and first close the listing themselves, and stream closes
 * it when the returned stream is closed. Plain iteration leaves closing to the caller.
 */
package de.lanteno.content;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Listing<T> extends Closeable, Iterable<T> {
    @Override
    default void close() {
    }

    default Optional<T> first() {
        // Closing the stream runs its onClose hook, so the listing is closed once the first
        // element is found or the listing proves empty.
        try (Stream<T> stream = stream()) {
            return stream.findFirst();
        }
    }

    // overrides Iterable.forEach to close the listing after processing
    @Override
    default void forEach(Consumer<? super T> consumer) {
        Objects.requireNonNull(consumer);
        // Typing this as Closeable exposes close's IOException, which is rewrapped in
        // ResourceException. The listing is closed even if the consumer throws.
        try (Closeable closeable = this) {
            for (T t : this) {
                consumer.accept(t);
            }
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    default Stream<T> stream() {
        // The listing is closed only when the returned stream is closed, so callers should use
        // try-with-resources.
        return StreamSupport.stream(spliterator(), false).onClose(() -> {
            try {
                ((Closeable) this).close();
            } catch (IOException e) {
                throw new ResourceException(e);
            }
        });
    }

    static <F, T> Listing<T> transform(final Listing<F> listing, final Function<? super F, ? extends T> function) {
        return new TransformedListing<F, T>(listing, function);
    }

    static <T> Listing<T> filter(final Listing<T> listing, final Predicate<? super T> predicate) {
        return new FilteredListing<T>(listing, predicate);
    }
}
