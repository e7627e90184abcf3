/*
 * Holds a response body and headers plus a status that is either an HttpStatus or an int code,
 * depending on which factory started the builder. Static factories return a ResponseBuilder for
 * common statuses, and the getters convert between the two status forms.
 */
package de.lanteno.media.components.http;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

public class RestResponse<T> extends ValueWithHeaders<T> {

    private final Object status;

    RestResponse(T body, List<Pair<String, String>> headers, Object status) {
        super(body, headers);
        this.status = status;
    }

    public static ResponseBuilder status(HttpStatus status) {
        Preconditions.checkNotNull(status, "HttpStatus must not be null");
        return new ResponseBuilderImpl(status);
    }

    /**
     * Unlike the HttpStatus overload, the code is not checked; RestClient itself uses the
     * HttpStatus form.
     */
    public static ResponseBuilder status(int status) {
        return new ResponseBuilderImpl(status);
    }

    public static ResponseBuilder ok() {
        return status(HttpStatus.OK);
    }

    public static <T> RestResponse<T> ok(T body) {
        return ok().body(body);
    }

    public static ResponseBuilder created(URI location) {
        return status(HttpStatus.CREATED).addHeader("Location", location.toString());
    }

    public static ResponseBuilder accepted() {
        return status(HttpStatus.ACCEPTED);
    }

    /**
     * Typed as HeadersBuilder, so callers can add headers and build but have no body method.
     */
    public static HeadersBuilder<?> noContent() {
        return status(HttpStatus.NO_CONTENT);
    }

    public static ResponseBuilder badRequest() {
        return status(HttpStatus.BAD_REQUEST);
    }

    public static HeadersBuilder<?> notFound() {
        return status(HttpStatus.NOT_FOUND);
    }

    public static ResponseBuilder unprocessableEntity() {
        return status(HttpStatus.UNPROCESSABLE_ENTITY);
    }

    /**
     * For a response created with an int, the code is mapped through HttpStatus.fromCode; for
     * example, status(404) followed by getStatus gives fromCode(404).
     */
    public HttpStatus getStatus() {
        if (this.status instanceof HttpStatus) {
            return (HttpStatus)this.status;
        }
        return HttpStatus.fromCode((Integer)this.status);
    }

    /**
     * The reverse direction: an HttpStatus gives its getCode value, and an int is returned as
     * given.
     */
    public int getStatusCode() {
        if (this.status instanceof HttpStatus) {
            return ((HttpStatus)this.status).getCode();
        }
        return (Integer)this.status;
    }

    @Override
    public String toString() {
        return "RestResponse{" +
                "status=" + status +
                ", body=" + getValue() +
                ", headers=[" + getHeaders().stream()
                                            .map(pair -> "{"+pair.first+": "+pair.second+"}")
                                            .collect(Collectors.joining(", ")) +
                "]}";
    }
}
