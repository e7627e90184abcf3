/*
 * Maps numeric HTTP status codes to named constants and back. Each constant stores its code.
 * fromCode finds a constant by scanning all of them, and the success and server-error checks ask
 * HttpStatusFamily for the family of a constant.
 */
package de.lanteno.media.components.http;

/**
 * The HTTP status codes of RFC 9110 and the common extensions, with the family each belongs to.
 */
public enum HttpStatus
{
    /**
     * The constants are grouped by hundreds, and no two share a code, so fromCode can stop at the
     * first match. Codes that have no constant here, such as 306 or 418, cannot be looked up.
     */
    CONTINUE(100), SWITCHING_PROTOCOLS(101),

    OK(200), CREATED(201), ACCEPTED(202), NON_AUTHORITATIVE_INFORMATION(203), NO_CONTENT(204), RESET_CONTENT(205),
    PARTIAL_CONTENT(206), MULTI_STATUS(207),

    MULTIPLE_CHOICES(300), MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), NOT_MODIFIED(304), USE_PROXY(305),
    TEMPORARY_REDIRECT(307), PERMANENT_REDIRECT(308),

    BAD_REQUEST(400), UNAUTHORIZED(401), PAYMENT_REQUIRED(402), FORBIDDEN(403), NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405), NOT_ACCEPTABLE(406), PROXY_AUTHENTICATION_REQUIRED(407), REQUEST_TIMEOUT(408),
    CONFLICT(409), GONE(410), LENGTH_REQUIRED(411), PRECONDITION_FAILED(412), PAYLOAD_TOO_LARGE(413),
    URI_TOO_LONG(414), UNSUPPORTED_MEDIA_TYPE(415), RANGE_NOT_SATISFIABLE(416), EXPECTATION_FAILED(417),
    MISDIRECTED_REQUEST(421), UNPROCESSABLE_ENTITY(422), LOCKED(423), FAILED_DEPENDENCY(424), UPGRADE_REQUIRED(426),
    PRECONDITION_REQUIRED(428), TOO_MANY_REQUESTS(429), REQUEST_HEADER_FIELDS_TOO_LARGE(431),
    UNAVAILABLE_FOR_LEGAL_REASONS(451),

    INTERNAL_SERVER_ERROR(500), NOT_IMPLEMENTED(501), BAD_GATEWAY(502), SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504), HTTP_VERSION_NOT_SUPPORTED(505), INSUFFICIENT_STORAGE(507), NETWORK_AUTHENTICATION_REQUIRED(511);

    /**
     * This field is final and set once per constant. It is the only value that fromCode compares.
     */
    final int code;

    HttpStatus(final int code)
    {
        this.code = code;
    }

    /**
     * @throws IllegalArgumentException if this enumeration has no constant for the code.
     */
    public static HttpStatus fromCode(int code)
    {
        // This is a linear scan over a fresh values() array on each call.
        for (HttpStatus status : values())
        {
            if (status.code == code)
            {
                return status;
            }
        }
        // For example, fromCode(418) ends here because no constant carries 418.
        throw new IllegalArgumentException("No matching constant for [" + code + "]");
    }

    public int getCode()
    {
        return code;
    }

    /**
     * The check is delegated to HttpStatusFamily, so the result follows its grouping of the
     * constant.
     */
    public boolean isSuccess()
    {
        return HttpStatusFamily.fromStatus(this) == HttpStatusFamily.SUCCESSFUL;
    }

    public boolean isServerError()
    {
        return HttpStatusFamily.fromStatus(this) == HttpStatusFamily.SERVER_ERROR;
    }
}
