/*
 * Maps exceptions thrown by the controllers to HTTP statuses and ApiErrorResource bodies. Each
 * handler method fixes the status for its exception types, and most of them delegate to answer.
 * answer draws a fresh trace id, logs it, derives the error code from the exception and builds the
 * body. Binding errors take their own path, which adds one detail per field or object error.
 * Spring picks the most specific matching handler, so Exception.class only receives what no
 * narrower handler claims, and that becomes a 500.
 */
package de.lanteno.me.controller;

import de.lanteno.me.exception.EntityNotFoundException;
import de.lanteno.me.exception.Exceptions;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.exception.InputItemEmptyException;
import de.lanteno.me.exception.InputItemNotFoundException;
import de.lanteno.me.exception.UnknownOutputTagException;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.exception.UnsupportedFeatureException;
import de.lanteno.me.resource.ApiErrorCode;
import de.lanteno.me.resource.ApiErrorDetail;
import de.lanteno.me.resource.ApiErrorResource;
import de.lanteno.me.resource.ApiValidationErrorDetail;
import de.lanteno.me.util.TraceIds;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Turns exceptions of the JSON controllers into an ApiErrorResource whose code comes from
 * ApiErrorCode. As for the protobuf thumbnail answers, the message of a known error is passed on,
 * an unknown error gets generic text, and each answer carries a trace id that is also logged.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(UnlicensedFeatureException.class)
    public ResponseEntity<ApiErrorResource> handleUnlicensed(@Nonnull UnlicensedFeatureException e) {
        return answer(HttpStatus.FORBIDDEN, e);
    }

    /**
     * NoResourceFoundException is Spring's error for a path with no handler or static resource, so
     * unknown URLs also answer 404 in this body shape.
     */
    @ExceptionHandler({EntityNotFoundException.class, InputItemNotFoundException.class, NoResourceFoundException.class})
    public ResponseEntity<ApiErrorResource> handleNotFound(@Nonnull Exception e) {
        return answer(HttpStatus.NOT_FOUND, e);
    }

    /**
     * IllegalArgumentException is listed here, so any such exception from service code becomes a
     * 400, not only errors from request parsing.
     */
    @ExceptionHandler({
            IllegalInputSettingException.class,
            IllegalOutputSettingException.class,
            UnknownOutputTagException.class,
            IllegalArgumentException.class,
            InputItemEmptyException.class,
            HttpMessageNotReadableException.class,
            MissingServletRequestParameterException.class,
            MethodArgumentTypeMismatchException.class
    })
    public ResponseEntity<ApiErrorResource> handleBadRequest(@Nonnull Exception e) {
        return answer(HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(BindException.class)
    public ResponseEntity<ApiErrorResource> handleBinding(@Nonnull BindException e) {
        // Binding errors build their own body instead of calling answer because they need
        // per-field details. The code is always ILLEGAL_ARGUMENT, and the message is fixed text
        // rather than the exception's message.
        final String traceId = TraceIds.randomTraceId();
        log.warn("traceId [{}]: Invalid request: {}", traceId, e.getMessage());
        // Each error becomes a validation detail with its object name and default message. Field
        // and rejected value are filled only for field errors and stay null for object-level
        // errors. String.valueOf turns a missing default message into the text "null".
        final List<ApiErrorDetail> details = e.getBindingResult().getAllErrors().stream()
                .map(error -> (ApiErrorDetail) new ApiValidationErrorDetail(
                        error.getObjectName(),
                        String.valueOf(error.getDefaultMessage()),
                        error instanceof FieldError fieldError ? fieldError.getField() : null,
                        error instanceof FieldError fieldError ? fieldError.getRejectedValue() : null))
                .toList();
        // of builds the base answer without details. Its fields are then copied into a new
        // resource that carries the details list.
        final ApiErrorResource base = ApiErrorResource.of(HttpStatus.BAD_REQUEST, ApiErrorCode.ILLEGAL_ARGUMENT,
                TraceIds.withTraceId("Invalid request", traceId), e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ApiErrorResource(base.status(), base.timestamp(), base.type(), base.code(), base.message(),
                        base.debugMessage(), details));
    }

    @ExceptionHandler(UnsupportedFeatureException.class)
    public ResponseEntity<ApiErrorResource> handleUnsupported(@Nonnull UnsupportedFeatureException e) {
        return answer(HttpStatus.NOT_IMPLEMENTED, e);
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiErrorResource> handleMethod(@Nonnull HttpRequestMethodNotSupportedException e) {
        return answer(HttpStatus.METHOD_NOT_ALLOWED, e);
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ApiErrorResource> handleMediaType(@Nonnull HttpMediaTypeNotSupportedException e) {
        return answer(HttpStatus.UNSUPPORTED_MEDIA_TYPE, e);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiErrorResource> handleInternalError(@Nonnull Exception e) {
        return answer(HttpStatus.INTERNAL_SERVER_ERROR, e);
    }

    private static ResponseEntity<ApiErrorResource> answer(HttpStatus status, Throwable e) {
        final String traceId = TraceIds.randomTraceId();
        // Only server errors log the stack trace; client errors log a single line with the
        // message.
        if (status.is5xxServerError()) {
            log.warn("traceId [{}]: Request failed because of an internal error: {}", traceId, e.getMessage(), e);
        } else {
            log.warn("traceId [{}]: Request failed: {}", traceId, e.getMessage());
        }
        final ApiErrorCode code = ApiErrorCode.fromError(e);
        // For a recognized error code, the message comes from the cause that
        // Exceptions.extractCause finds. UNKNOWN_ERROR replaces it with fixed text. Either way the
        // trace id is combined with the message, so a client can match its answer to the log line.
        final String message = code != ApiErrorCode.UNKNOWN_ERROR ? Exceptions.extractCause(e).getMessage()
                : "Unknown error";
        return ResponseEntity.status(status)
                .body(ApiErrorResource.of(status, code, TraceIds.withTraceId(message, traceId), e));
    }
}
