/*
 * Makes random UUID strings as trace IDs and appends one to a message. For example, 'failed'
 * becomes 'failed [traceId: <id>]'.
 */
package de.lanteno.me.util;

import jakarta.annotation.Nonnull;

import java.util.UUID;

public class TraceIds {

    @Nonnull
    public static String randomTraceId() {
        return UUID.randomUUID().toString();
    }

    @Nonnull
    public static String withTraceId(@Nonnull String message, @Nonnull String traceId) {
        return message + " [traceId: " + traceId + "]";
    }
}
