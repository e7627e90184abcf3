/*
 * Describes one outgoing REST call: URL template, HTTP method, the type the result is to be read
 * as, query params, headers, optional handlers and an optional body. Requests are made only
 * through a RequestBuilder from the static get/post/put factories, because the constructor is
 * private. The builder collects settings by chained calls, and build() or build(B) turns them into
 * a RestRequest. The three-argument post and put factories return a builder whose plain build()
 * already carries the given body.
 */
package de.lanteno.media.components.rest;

import de.lanteno.base.Pair;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;

/**
 * B is the body type held by Payload, and R is the type the result should be read as, recorded at
 * runtime in resultType.
 */
public class RestRequest<B, R> extends Payload<B> {
    @Nonnull
    private final String url;
    @Nonnull
    private final RestClient.HttpMethod method;
    @Nonnull
    private final Type resultType;
    @Nonnull
    private final List<Pair<String, String>> params;
    @Nullable
    private final RequestCustomizer successHandler;
    @Nullable
    private final RetryPolicy2 errorHandler;

    /**
     * -1 means no length was given; build() copies the builder's value here, and that value also
     * defaults to -1.
     */
    private long contentLength = -1L;
    @Nullable
    private ContentType contentType;

    private RestRequest(@Nonnull String urlTemplate, @Nonnull RestClient.HttpMethod method, @Nonnull Type resultType,
                        @Nonnull List<Pair<String, String>> params, @Nonnull List<Pair<String, String>> headers,
                        @Nullable RequestCustomizer successHandler,
                        @Nullable RetryPolicy2 errorHandler, @Nullable B body) {
        super(body, headers);
        this.url = urlTemplate;
        this.method = method;
        this.resultType = resultType;
        // The builder's own params list is stored here, not a copy, so params added to that
        // builder after build() also show up in this request.
        this.params = params;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
    }

    /**
     * The GET factories give builders whose build(B) throws IllegalStateException for any non-null
     * body, so a GET request can only be sent without a body.
     */
    public static <R> RequestBuilder<R> get(@Nonnull String urlTemplate, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.GET, resultType);
    }

    public static <R> RequestBuilder<R> get(@Nonnull String urlTemplate, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.GET, resultType);
    }

    // The body argument only fixes R; it is not stored.
    public static <R> RequestBuilder<R> get(@Nonnull String urlTemplate, @Nonnull Type resultType, @Nonnull R body) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.GET, resultType);
    }

    public static <R> RequestBuilder<R> post(@Nonnull String urlTemplate, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.POST, resultType);
    }

    public static <R> RequestBuilder<R> post(@Nonnull String urlTemplate, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.POST, resultType);
    }

    /**
     * Unlike the two-argument post overloads, build() on this builder sends body; the body
     * argument also fixes R.
     */
    public static <R> RequestBuilder<R> post(@Nonnull String urlTemplate, @Nonnull Type resultType, @Nonnull R body) {
        return withBody(urlTemplate, RestClient.HttpMethod.POST, resultType, body);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String urlTemplate, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.PUT, resultType);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String urlTemplate, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(urlTemplate, RestClient.HttpMethod.PUT, resultType);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String urlTemplate, @Nonnull Type resultType, @Nonnull R body) {
        return withBody(urlTemplate, RestClient.HttpMethod.PUT, resultType, body);
    }

    /**
     * A builder whose build() sends the given body; build(B) sends its own body instead.
     */
    private static <R> RequestBuilder<R> withBody(@Nonnull String urlTemplate, @Nonnull RestClient.HttpMethod method, @Nonnull Type resultType, @Nonnull R body) {
        // The anonymous subclass captures body and overrides only the no-argument build();
        // build(B) is inherited, so an explicit body replaces the captured one.
        return new RequestBuilderImpl<R>(urlTemplate, method, resultType) {
            @Nonnull
            @Override
            @SuppressWarnings("unchecked")
            public RestRequest<Void, R> build() {
                // build(body) gives RestRequest<R, R>. Java won't cast directly between different
                // type arguments, so the cast goes through a wildcard; the result then reports
                // Void as its body type while holding body.
                return (RestRequest<Void, R>) (RestRequest<?, R>) build(body);
            }
        };
    }

    @Nonnull
    public String getUrl() {
        return url;
    }

    @Nonnull
    public RestClient.HttpMethod getMethod() {
        return method;
    }

    @Nonnull
    public Type getResultType() {
        return resultType;
    }

    @Nonnull
    public List<Pair<String, String>> getParams() {
        return params;
    }

    @Nullable
    public RequestCustomizer getSuccessHandler() {
        return successHandler;
    }

    @Nullable
    public RetryPolicy2 getErrorHandler() {
        return errorHandler;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Stays mutable after build(), so a caller can set the length once it is known, for example
     * after serializing the body.
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    @Nullable
    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(@Nullable ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        // Each header is shown as {name: value}, joined by commas. Params use the list's own
        // toString.
        return "RestRequest{" + "url='" + url + '\'' +
                ", method=" + method +
                ", headers=[" + getHeaders().stream().map(x -> "{" + x.first + ": " + x.second + "}")
                .collect(Collectors.joining(", ")) + "]"  +
                ", body=" + getBody() +
                ", resultType=" + resultType +
                ", params=" + params + ", contentLength=" + contentLength + ", contentType=" + contentType + '}';
    }

    /**
     * All setters return the builder for chaining. param and header append, while the handler,
     * contentLength and contentType setters replace the earlier value.
     */
    public interface RequestBuilder<R> {
        @Nonnull
        RestRequest<Void, R> build();

        @Nonnull
        <B> RestRequest<B, R> build(@Nullable B body);

        @Nonnull
        RequestBuilder<R> contentLength(long contentLength);

        @Nonnull
        RequestBuilder<R> contentType(ContentType contentType);

        @Nonnull
        RequestBuilder<R> param(@Nonnull String name, @Nullable String value);

        @Nonnull
        RequestBuilder<R> params(@Nonnull List<Pair<String, String>> params);

        @Nonnull
        RequestBuilder<R> params(@Nonnull Map<String, String> params);

        @Nonnull
        RequestBuilder<R> header(@Nonnull String name, @Nullable String value);

        @Nonnull
        RequestBuilder<R> headers(@Nonnull List<Pair<String, String>> headers);

        @Nonnull
        RequestBuilder<R> headers(@Nonnull Map<String, String> headers);

        @Nonnull
        RequestBuilder<R> successHandler(@Nullable RequestCustomizer successHandler);

        @Nonnull
        RequestBuilder<R> errorHandler(@Nullable RetryPolicy2 errorHandler);

    }

    /**
     * Mutable accumulator. One instance may build several requests, and each request receives the
     * same params list object.
     */
    private static class RequestBuilderImpl<R> implements RequestBuilder<R> {
        @Nonnull
        private final String url;
        @Nonnull
        private final RestClient.HttpMethod method;
        @Nonnull
        private final Type resultType;
        @Nonnull
        private final List<Pair<String, String>> params = new ArrayList<>();
        @Nonnull
        private final List<Pair<String, String>> headers = new ArrayList<>();

        @Nullable
        private RequestCustomizer successHandler;
        @Nullable
        private RetryPolicy2 errorHandler;

        private long contentLength = -1L;
        @Nullable
        private ContentType contentType;

        RequestBuilderImpl(@Nonnull String urlTemplate, @Nonnull RestClient.HttpMethod method,
                                   @Nonnull Type resultType) {
            this.url = urlTemplate;
            this.method = method;
            this.resultType = resultType;
        }

        @Nonnull
        @Override
        public RestRequest<Void, R> build() {
            // The cast to Void picks the generic build(B) with B = Void and a null body, so the
            // GET check passes.
            return build((Void)null);
        }

        @Nonnull
        @Override
        public <B> RestRequest<B, R> build(@Nullable B body) {
            // Only GET is checked; POST and PUT accept a null body as well as a non-null one.
            if (method == RestClient.HttpMethod.GET && body != null) {
                throw new IllegalStateException("No body allowed on GET requests");
            }

            RestRequest<B, R> rr = new RestRequest<>(url, method, resultType,
                    params, headers, successHandler, errorHandler, body);
            // The length and type go through setters because the constructor does not take them.
            rr.setContentLength(contentLength);
            rr.setContentType(contentType);

            return rr;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> contentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> param(@Nonnull String name, @Nullable String value) {
            // Repeated names are kept, not replaced: param("a","1").param("a","2") holds two
            // pairs, in call order.
            params.add(Pair.of(name, value));
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> params(@Nonnull List<Pair<String, String>> params) {
            this.params.addAll(params);
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> params(@Nonnull Map<String, String> params) {
            // Pairs are appended in the map's own iteration order, which depends on the Map
            // implementation passed in.
            params.forEach((k, v) -> this.params.add(Pair.of(k, v)));
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> header(@Nonnull String name, @Nullable String value) {
            headers.add(Pair.of(name, value));
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> headers(@Nonnull List<Pair<String, String>> headers) {
            this.headers.addAll(headers);
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> headers(@Nonnull Map<String, String> headers) {
            headers.forEach((k, v) -> this.headers.add(Pair.of(k, v)));
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> successHandler(@Nullable RequestCustomizer successHandler) {
            this.successHandler = successHandler;
            return this;
        }

        @Nonnull
        @Override
        public RequestBuilder<R> errorHandler(@Nullable RetryPolicy2 errorHandler) {
            // Passing null clears a handler set earlier, since the field is simply overwritten.
            this.errorHandler = errorHandler;
            return this;
        }
    }
}
