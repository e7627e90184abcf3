/*
 * Describes one HTTP call: URL, method, expected result type, params, two handlers, content
 * metadata and a body of type B held by ValueWithHeaders. The static get, post and put factories
 * return a RequestBuilderImpl whose build creates the request. RestClient.execute then reads
 * everything through the getters.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.entity.ContentType;

public class RestRequest<B,R> extends ValueWithHeaders<B> {

    @Nonnull
    private final String url;
    @Nonnull
    private final HttpMethod method;
    /**
     * A Type rather than a Class, so generic results such as List<Item> can be described;
     * Void.class tells RestClient to skip parsing.
     */
    @Nonnull
    private final Type resultType;
    @Nonnull
    private final List<Pair<String, String>> params;
    @Nullable
    private final RequestInterceptor errorHandler;
    /**
     * Consulted only for replies that are not a success, to decide whether to send again.
     */
    @Nullable
    private final RetryPolicy responseHandler;
    private long contentLength = -1;
    /**
     * Ignored for JSON bodies, which always go out as application/json; used for InputStream and
     * byte[] bodies.
     */
    @Nullable
    private ContentType contentType = null;

    RestRequest(@Nonnull String url,
                @Nonnull HttpMethod method,
                @Nonnull Type resultType,
                @Nonnull List<Pair<String, String>> params,
                @Nonnull List<Pair<String, String>> headers,
                @Nullable RequestInterceptor errorHandler,
                @Nullable RetryPolicy responseHandler,
                @Nullable B value) {
        super(value, headers);
        this.url = url;
        this.method = method;
        this.resultType = resultType;
        this.params = params;
        this.errorHandler = errorHandler;
        this.responseHandler = responseHandler;
    }

    public static <R> RequestBuilder<R> get(@Nonnull String url, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.GET, resultType);
    }

    /**
     * The Type overload lets generic result types be described; R is then inferred from the call
     * site and not checked against the type.
     */
    public static <R> RequestBuilder<R> get(@Nonnull String url, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.GET, resultType);
    }

    public static <R> RequestBuilder<R> get(@Nonnull String url, @Nonnull Type resultType, @Nonnull R body) {
        return new RequestBuilderImpl<>(url, HttpMethod.GET, resultType);
    }

    public static <R> RequestBuilder<R> post(@Nonnull String url, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.POST, resultType);
    }

    public static <R> RequestBuilder<R> post(@Nonnull String url, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.POST, resultType);
    }

    /**
     * Unlike the two-argument post, this fixes the body when the builder is created.
     */
    public static <R> RequestBuilder<R> post(@Nonnull String url, @Nonnull Type resultType, @Nonnull R body) {
        return withBody(url, HttpMethod.POST, resultType, body);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String url, @Nonnull Class<R> resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.PUT, resultType);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String url, @Nonnull Type resultType) {
        return new RequestBuilderImpl<>(url, HttpMethod.PUT, resultType);
    }

    public static <R> RequestBuilder<R> put(@Nonnull String url, @Nonnull Type resultType, @Nonnull R body) {
        return withBody(url, HttpMethod.PUT, resultType, body);
    }

    /**
     * A builder whose build() sends the given body; build(B) sends its own body instead.
     */
    private static <R> RequestBuilder<R> withBody(@Nonnull String url, @Nonnull HttpMethod method, @Nonnull Type resultType, @Nonnull R body) {
        // The anonymous subclass of RequestBuilderImpl overrides only build(). All setters still
        // act on the inherited fields, so params and headers added later are included.
        return new RequestBuilderImpl<R>(url, method, resultType) {
            @Nonnull
            @Override
            @SuppressWarnings("unchecked")
            public RestRequest<Void,R> build() {
                // build(body) yields RestRequest<R,R>. The cast through a wildcard relabels it as
                // Void-bodied to match the interface, while getValue still returns the body at
                // runtime.
                return (RestRequest<Void,R>) (RestRequest<?,R>) build(body);
            }
        };
    }

    @Nonnull
    public String getUrl() {
        return url;
    }

    @Nonnull
    public HttpMethod getMethod() {
        return method;
    }

    @Nonnull
    public Type getResultType() {
        return resultType;
    }

    @Nonnull
    public List<Pair<String, String>> getParams() {
        // Returns the stored list itself, which the builder that created this request also holds.
        return params;
    }

    @Nullable
    public RequestInterceptor getErrorHandler() {
        return errorHandler;
    }

    @Nullable
    public RetryPolicy getResponseHandler() {
        return responseHandler;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * RequestBuilderImpl.build sets this right after construction.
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
        // Feeds RestClient's debug log, so header values and the body appear in the logs when
        // debug is on.
        return "RestRequest{" +
                "url='" + url + '\'' +
                ", method=" + method +
                ", headers=[" + getHeaders().stream()
                                .map(pair -> "{"+pair.first+": "+pair.second+"}")
                                .collect(Collectors.joining(", ")) +
                "]" +
                ", body=" + getValue() +
                ", resultType=" + resultType +
                ", params=" + params +
                ", contentLength=" + contentLength +
                ", contentType=" + contentType +
                '}';
    }
}
