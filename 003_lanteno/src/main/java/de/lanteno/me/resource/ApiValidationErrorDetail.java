/*
 * One validation failure: object and message are required, while field and the rejected value are
 * optional. The message component fulfils ApiErrorDetail.message().
 */
package de.lanteno.me.resource;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public record ApiValidationErrorDetail(
        @Nonnull
        String object,

        @Nonnull
        String message, // The error message

        @Nullable
        String field,   // The field in error

        @Nullable
        Object rejectedValue
) implements ApiErrorDetail { }
