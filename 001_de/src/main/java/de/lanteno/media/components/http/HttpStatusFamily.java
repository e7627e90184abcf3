package de.lanteno.media.components.http;

/**
 * Enumeration that represents the series of {@link HttpStatus}
 */
public enum HttpStatusFamily
{

    /**
     * Status codes 1xx: the request was received and is being processed.
     */
    INFORMATIONAL(1),

    /**
     * Status codes 2xx: the request was successfully received, understood, and accepted.
     */
    SUCCESSFUL(2),

    /**
     * Status codes 3xx: further action is needed, e.g. following a redirect.
     */
    REDIRECTION(3),

    /**
     * Status codes 4xx: the request contains an error on the client side.
     */
    CLIENT_ERROR(4),

    /**
     * Status codes 5xx: the server failed to fulfil an apparently valid request.
     */
    SERVER_ERROR(5);


    /**
     * Return the enumeration value for the given HTTP status series code.
     *
     * @param statusCode the HTTP status code to return the series for.
     *
     * @return the enumeration value for the given code.
     *
     * @throws IllegalArgumentException if this enumeration does not have a constant for the given status code.
     */
    public static HttpStatusFamily fromCode(int statusCode)
    {
        // Integer division keeps the hundreds digit, so 404 becomes 4 and 503 becomes 5. Codes
        // below 100 give 0, codes from 600 give 6 or more, and negative codes give negative
        // series; all of these throw.
        int series = (statusCode / 100);

        for (HttpStatusFamily value : HttpStatusFamily.values())
        {
            if (value.code == series)
            {
                return value;
            }
        }

        throw new IllegalArgumentException("No matching constant for [" + statusCode + "]");
    }


    public static HttpStatusFamily fromStatus(HttpStatus status)
    {
        return fromCode(status.code);
    }


    private final int code;


    private HttpStatusFamily(final int code)
    {
        this.code = code;
    }

    /**
     * Return the HTTP status series code of this enumeration value.
     */
    public int getCode()
    {
        return code;
    }

}
