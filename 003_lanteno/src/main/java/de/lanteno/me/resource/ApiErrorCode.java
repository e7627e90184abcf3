/*
 * Maps failures to stable error codes for API responses, where each constant carries a dotted code
 * string. fromErrorCode looks a constant up by that string. fromError classifies a Throwable by
 * its type. For metadata extraction failures and completion failures, it also checks the type and
 * lowercased message of the cause that Exceptions.extractCause returns. Anything unmatched falls
 * back to UNKNOWN_ERROR, so fromError never returns null.
 */
package de.lanteno.me.resource;

import de.lanteno.ffmpeg.pipeline.PipelineException;
import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.exception.Exceptions;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.exception.InputItemEmptyException;
import de.lanteno.me.exception.InputItemNotFoundException;
import de.lanteno.me.exception.MetaDataExtractionFailedException;
import de.lanteno.me.exception.TranscodingFailedException;
import de.lanteno.me.exception.UnknownOutputTagException;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.exception.VideoStreamNotFoundException;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import org.springframework.http.converter.HttpMessageNotReadableException;

import software.amazon.awssdk.services.s3.model.S3Exception;

public enum ApiErrorCode {
    UNKNOWN_ERROR("general.unknownError"),
    UNLICENSED_FEATURE("general.unlicensedFeature"),

    NOT_FOUND("general.notFound"),
    NOT_READABLE("request.notReadable"),
    ILLEGAL_ARGUMENT("request.illegalArgument"),
    ITEM_NOT_FOUND("request.itemNotFound"),
    EMPTY_ITEM("media.emptyItem"),
    UNSUPPORTED_CODEC("media.unsupportedCodec"),
    UNSUPPORTED_FORMAT("media.unsupportedFormat"),
    EXTRACTION_FAILED("media.extractionFailed"),
    LIBRARY_ERROR("media.libraryError"),
    INVALID_DURATION("media.invalidDuration"),
    VIDEO_STREAM_NOT_FOUND("media.videoStreamNotFound"),
    S3_ACCESS_DENIED("s3.accessDenied");

    private final String errorCode;

    ApiErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Scans all constants for an exact, case-sensitive match. A null or unknown string yields an
     * empty Optional: "media.emptyItem" gives EMPTY_ITEM, but "Media.EmptyItem" gives nothing.
     */
    public static Optional<ApiErrorCode> fromErrorCode(String errorCode) {
        if (errorCode == null) {
            return Optional.empty();
        } else {
            return Arrays.stream(ApiErrorCode.values()).filter(status -> Objects.equals(status.getErrorCode(), errorCode)).findFirst();
        }
    }

    @Nonnull
    public static ApiErrorCode fromError(Throwable exception) {
        if (exception instanceof IllegalArgumentException) {
            return ILLEGAL_ARGUMENT;
        } else if (exception instanceof IllegalInputSettingException || exception instanceof IllegalOutputSettingException || exception instanceof UnknownOutputTagException) {
            return ILLEGAL_ARGUMENT;
        } else if (exception instanceof InputItemNotFoundException) {
            return ITEM_NOT_FOUND;
        } else if (exception instanceof HttpMessageNotReadableException) {
            return NOT_READABLE;
        } else if (exception instanceof UnlicensedFeatureException) {
            return UNLICENSED_FEATURE;
        } else if (exception instanceof EntityNotFoundException) {
            return NOT_FOUND;
        } else if (exception instanceof InputItemEmptyException) {
            return EMPTY_ITEM;
        } else if (exception instanceof MetaDataExtractionFailedException) {
            // The message checks run before the type checks on the cause. So a PipelineException
            // whose message contains "unsupported codec" becomes UNSUPPORTED_CODEC, not
            // UNSUPPORTED_FORMAT.
            final var errorCause = Exceptions.extractCause(exception);
            if (messageMatches(errorCause, "cannot extract metadata from empty content")) {
                return EMPTY_ITEM;
            } else if (messageMatches(errorCause, "attempt to extract thumbnail from unsupported format")) {
                return UNSUPPORTED_FORMAT;
            } else if (messageMatches(errorCause, "unsupported codec")) {
                return UNSUPPORTED_CODEC;
            } else if (messageMatches(errorCause, "invalid data found when processing input")) {
                return LIBRARY_ERROR;
            } else if (messageMatches(errorCause, "duration is null")) {
                return INVALID_DURATION;
            } else if (errorCause instanceof PipelineException) {
                return UNSUPPORTED_FORMAT;
            } else if (errorCause instanceof VideoStreamNotFoundException) {
                return VIDEO_STREAM_NOT_FOUND;
            } else {
                return EXTRACTION_FAILED;
            }
        } else if (exception instanceof TranscodingFailedException) {
            return EXTRACTION_FAILED;
        } else if (exception instanceof CompletionException) {
            final var errorCause = Exceptions.extractCause(exception);
            // Only an S3Exception cause whose lowercased message contains "access denied (service:
            // s3" is mapped here. Any other completion failure drops through to UNKNOWN_ERROR.
            if (errorCause instanceof S3Exception && messageMatches(errorCause, "access denied (service: s3")) {
                return S3_ACCESS_DENIED;
            }
        }

        return UNKNOWN_ERROR;
    }

    /**
     * The message is lowercased before the substring test, so every pattern passed in must itself
     * be lowercase. A null message never matches.
     */
    private static boolean messageMatches(Throwable cause, String substring) {
        return cause.getMessage() != null && cause.getMessage().toLowerCase().contains(substring);
    }
}
