/*
 * Accumulates response headers for a fixed status and turns them into a RestResponse. build is
 * body(null), so both paths share one constructor call.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ResponseBuilderImpl implements ResponseBuilder {

    @Nonnull
    private final List<Pair<String, String>> headers = new ArrayList<>();
    @Nonnull
    private final Object status;

    ResponseBuilderImpl(@Nonnull Object status) {
        this.status = status;
    }

    @Nonnull
    public <T> RestResponse<T> build() {
        return this.body(null);
    }

    @Nonnull
    public ResponseBuilder addHeader(@Nonnull String name, @Nullable String value) {
        this.headers.add(Pair.of(name, value));
        return this;
    }

    @Nonnull
    public ResponseBuilder addHeaders(@Nonnull List<Pair<String, String>> headers) {
        this.headers.addAll(headers);
        return this;
    }

    @Nonnull
    public ResponseBuilder addHeaders(@Nonnull Map<String, String> headers) {
        headers.forEach((name, value) -> this.headers.add(Pair.of(name, value)));
        return this;
    }

    @Nonnull
    public <B> RestResponse<B> body(@Nullable B body) {
        // The caller picks the generic B, so one builder can produce responses with different body
        // types.
        return new RestResponse<B>(body, this.headers, this.status);
    }
}
