/*
 * Holds an optional body and a list of name-value headers, fixed at construction by subclasses
 * through the protected constructors. EMPTY is a shared instance with neither body nor headers.
 */
package de.lanteno.media.components.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Pair;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

public class Payload<B> {

    public static final Payload<?> EMPTY = new Payload<>();

    @Nonnull
    private final List<Pair<String, String>> headers;
    @Nullable
    private final B body;

    private Payload() {
        this(null, ImmutableList.of());
    }

    protected Payload(@Nullable B body) {
        this(body, ImmutableList.of());
    }

    protected Payload(@Nonnull List<Pair<String, String>> headers) {
        this(null, headers);
    }

    protected Payload(@Nullable B body, @Nonnull List<Pair<String, String>> headers) {
        this.body = body;
        this.headers = headers;
    }

    @Nonnull
    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    @Nonnull
    public Optional<String> getHeader(@Nonnull String header) {
        return headers.stream()
                .filter(e -> e.first.trim().equalsIgnoreCase(header.trim()))
                .map(e -> e.second)
                .map(v -> v.startsWith("\"") && v.endsWith("\"") ?
                        v.substring(1, v.length() - 1) :
                        v)
                .findFirst();
    }

    @Nullable
    public B getBody() {
        return body;
    }

    @Nonnull
    public B requireBody() {
        Preconditions.checkNotNull(body);
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }

}
