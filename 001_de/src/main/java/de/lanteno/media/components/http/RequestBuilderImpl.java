/*
 * Collects request settings in mutable fields and hands them to a RestRequest when build is
 * called. Setters overwrite single values while add calls append, so duplicate names are kept in
 * order. The RestRequest factory methods create the instances.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.entity.ContentType;

class RequestBuilderImpl<R> implements RequestBuilder<R> {

    @Nonnull
    private final String url;
    @Nonnull
    private final HttpMethod method;
    @Nonnull
    private final Type resultType;
    /**
     * Pairs are only ever appended, never cleared. Duplicate names stay as separate pairs, which a
     * GET request turns into repeated query parameters.
     */
    @Nonnull
    private final List<Pair<String, String>> params = new ArrayList<>();
    @Nonnull
    private final List<Pair<String, String>> headers = new ArrayList<>();
    @Nullable
    private RequestInterceptor errorHandler;
    @Nullable
    private RetryPolicy responseHandler;
    /**
     * -1 marks a length that was never set; RestClient reads it only for InputStream bodies.
     */
    private long contentLength = -1;
    @Nullable
    private ContentType contentType = null;

    RequestBuilderImpl(@Nonnull String url, @Nonnull HttpMethod method, @Nonnull Type resultType) {
        this.url = url;
        this.method = method;
        this.resultType = resultType;
    }

    @Nonnull
    public RestRequest<Void,R> build() {
        return build(null);
    }

    @Nonnull
    public <B> RestRequest<B,R> build(@Nullable B body) {
        // A non-null body on GET is refused here, before any request object exists. A null body is
        // allowed, so build() works for every method.
        if (method == HttpMethod.GET && body != null) {
            throw new IllegalStateException("No body allowed on GET requests");
        }
        // The builder's own params list is passed without copying, so params added after build
        // also show up in that request.
        RestRequest<B,R> request = new RestRequest<>(url, method, resultType, params, headers, errorHandler, responseHandler, body);
        // Length and type go in through setters because the RestRequest constructor has no
        // parameter for them.
        request.setContentLength(contentLength);
        request.setContentType(contentType);
        return request;
    }

    @Nonnull
    public RequestBuilder<R> contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    @Nonnull
    public RequestBuilder<R> contentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addParam(@Nonnull String name, @Nullable String value) {
        params.add(Pair.of(name, value));
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addParams(@Nonnull List<Pair<String, String>> params) {
        this.params.addAll(params);
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addParams(@Nonnull Map<String, String> params) {
        // The map's iteration order decides the order of the appended pairs, for instance
        // insertion order for a LinkedHashMap.
        params.forEach((name, value) -> this.params.add(Pair.of(name, value)));
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addHeader(@Nonnull String name, @Nullable String value) {
        headers.add(Pair.of(name, value));
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addHeaders(@Nonnull List<Pair<String, String>> headers) {
        this.headers.addAll(headers);
        return this;
    }

    @Nonnull
    public RequestBuilder<R> addHeaders(@Nonnull Map<String, String> headers) {
        headers.forEach((name, value) -> this.headers.add(Pair.of(name, value)));
        return this;
    }

    @Nonnull
    public RequestBuilder<R> errorHandler(@Nullable RequestInterceptor errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    @Nonnull
    public RequestBuilder<R> responseHandler(@Nullable RetryPolicy responseHandler) {
        this.responseHandler = responseHandler;
        return this;
    }
}
