/*
 * Describes a fluent builder for RestRequest, where R is the expected response type. It collects
 * params, headers, content metadata and two handlers, and then build or build(body) fixes the body
 * type. Every setter returns the builder itself for chaining.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.entity.ContentType;

public interface RequestBuilder<R> {

    @Nonnull
    RestRequest<Void,R> build();

    @Nonnull
    <B> RestRequest<B,R> build(@Nullable B body);

    @Nonnull
    RequestBuilder<R> contentLength(long contentLength);

    @Nonnull
    RequestBuilder<R> contentType(ContentType contentType);

    @Nonnull
    RequestBuilder<R> addParam(@Nonnull String name, @Nullable String value);

    @Nonnull
    RequestBuilder<R> addParams(@Nonnull List<Pair<String, String>> headers);

    @Nonnull
    RequestBuilder<R> addParams(@Nonnull Map<String, String> headers);

    @Nonnull
    RequestBuilder<R> addHeader(@Nonnull String name, @Nullable String value);

    @Nonnull
    RequestBuilder<R> addHeaders(@Nonnull List<Pair<String, String>> headers);

    @Nonnull
    RequestBuilder<R> addHeaders(@Nonnull Map<String, String> headers);

    /**
     * RestClient.execute applies the interceptor to the Apache request before every attempt it
     * makes, retries included.
     */
    @Nonnull
    RequestBuilder<R> errorHandler(@Nullable RequestInterceptor inteceptor);

    @Nonnull
    RequestBuilder<R> responseHandler(@Nullable RetryPolicy responseHandler);
}
