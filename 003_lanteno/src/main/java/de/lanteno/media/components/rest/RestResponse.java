/*
 * Builds REST responses through static factories, each fixing a status and returning a builder.
 * Header calls on the builder append pairs, and build() or build(B) creates the response with or
 * without a body. The status is kept exactly as given, either an HttpStatus or a raw int.
 * getStatus and getStatusCode each convert on read, so either form can be asked for in either
 * shape.
 */
package de.lanteno.media.components.rest;

import de.lanteno.media.components.http.HttpStatus;
import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Response whose status is kept either as HttpStatus or as a raw Integer, depending on which
 * status() factory built it.
 */
public class RestResponse<T> extends Payload<T> {
    /**
     * Holds either an HttpStatus or a boxed Integer; the two status() factories are the only way
     * in.
     */
    private final Object status;

    private RestResponse(T body, List<Pair<String, String>> headers, Object status) {
        super(body, headers);
        this.status = status;
    }

    public static ResponseBuilder status(HttpStatus status) {
        // A null HttpStatus fails here with NullPointerException carrying this message.
        return new ResponseBuilderImpl(Preconditions.checkNotNull(status, "HttpStatus must not be null"));
    }

    /**
     * No range check: any int is kept, and it becomes an HttpStatus only when getStatus() is
     * called.
     */
    public static ResponseBuilder status(int status) {
        return new ResponseBuilderImpl(status);
    }

    public static ResponseBuilder ok() {
        return status(HttpStatus.OK);
    }

    public static <T> RestResponse<T> ok(T entity) {
        return ok().build(entity);
    }

    public static ResponseBuilder created(URI location) {
        // The Location header holds location.toString(); a null location throws
        // NullPointerException.
        return status(HttpStatus.CREATED).header("Location", location.toString());
    }

    public static ResponseBuilder accepted() {
        return status(HttpStatus.ACCEPTED);
    }

    /**
     * The narrower return type offers build() and the header methods but not build(B), so these
     * responses are built without a body unless the caller casts.
     */
    public static HeaderBuilder<?> noContent() {
        return status(HttpStatus.NO_CONTENT);
    }

    public static ResponseBuilder badRequest() {
        return status(HttpStatus.BAD_REQUEST);
    }

    public static HeaderBuilder<?> notFound() {
        return status(HttpStatus.NOT_FOUND);
    }

    public static ResponseBuilder unprocessableEntity() {
        return status(HttpStatus.UNPROCESSABLE_ENTITY);
    }

    public HttpStatus getStatus() {
        if (status instanceof HttpStatus) {
            return (HttpStatus)status;
        }

        // Only HttpStatus or a boxed int is ever stored, so status is an Integer here.
        return HttpStatus.fromCode((Integer)status);
    }

    public int getStatusCode() {
        if (status instanceof HttpStatus) {
            return ((HttpStatus)status).getCode();
        }

        // A raw code is returned unchanged with no lookup, so status(799) gives 799 here.
        return (Integer)status;
    }

    @Override
    public String toString() {
        return "RestResponse{status=" + status + ", body=" + getBody() + ", headers=[" +
                getHeaders().stream().map(x -> "{" + x.first + ": " + x.second + "}")
                .collect(Collectors.joining(", ")) + "]}";
    }

    /**
     * B is the builder's own type, so header calls chain and still return the concrete builder,
     * such as ResponseBuilder.
     */
    public interface HeaderBuilder<B extends HeaderBuilder<B>> {
        @Nonnull
        <T> RestResponse<T> build();

        @Nonnull
        B header(@Nonnull String name, @Nullable String value);

        @Nonnull
        B headers(@Nonnull List<Pair<String, String>> headers);

        @Nonnull
        B headers(@Nonnull Map<String, String> headers);
    }

    public interface ResponseBuilder extends HeaderBuilder<ResponseBuilder> {
        @Nonnull
        <B> RestResponse<B> build(@Nullable B body);
    }

    private static class ResponseBuilderImpl implements ResponseBuilder {
        @Nonnull
        private final List<Pair<String, String>> headers = new ArrayList<>();
        @Nonnull
        private final Object status;

        ResponseBuilderImpl(@Nonnull Object status) {
            this.status = status;
        }

        @Nonnull
        @Override
        public <T> RestResponse<T> build() {
            // Delegates with a null body; the cast only picks the generic overload.
            return build((T)null);
        }

        @Nonnull
        @Override
        public ResponseBuilder header(@Nonnull String name, @Nullable String value) {
            headers.add(Pair.of(name, value));
            return this;
        }

        @Nonnull
        @Override
        public ResponseBuilder headers(@Nonnull List<Pair<String, String>> headers) {
            this.headers.addAll(headers);
            return this;
        }

        @Nonnull
        @Override
        public ResponseBuilder headers(@Nonnull Map<String, String> headers) {
            headers.forEach((k, v) -> this.headers.add(Pair.of(k, v)));
            return this;
        }

        @Nonnull
        @Override
        public <B> RestResponse<B> build(@Nullable B body) {
            // Each call creates a new response from the current headers and status, so the builder
            // can be reused.
            return new RestResponse<>(body, headers, status);
        }
    }
}
