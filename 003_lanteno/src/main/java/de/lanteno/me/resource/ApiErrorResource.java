/*
 * JSON error body for API responses, with the timestamp written as a string rather than a numeric
 * array.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.http.HttpStatus;

public record ApiErrorResource(
        HttpStatus status,

        @JsonFormat(shape = JsonFormat.Shape.STRING)
        LocalDateTime timestamp,

        String type,

        String code,

        String message,

        String debugMessage,

        List<ApiErrorDetail> details
) {
    /**
     * Stamps the current local time and fills code from the ApiErrorCode's string and debugMessage
     * from the throwable's localized message. type and details are left null.
     */
    public static ApiErrorResource of(final HttpStatus status, final ApiErrorCode errorCode, final String message, final Throwable throwable) {
        return new ApiErrorResource(
                status,
                LocalDateTime.now(),
                null,
                errorCode.getErrorCode(),
                message,
                throwable.getLocalizedMessage(),
                null
        );
    }
}
