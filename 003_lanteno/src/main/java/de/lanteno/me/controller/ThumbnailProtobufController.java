/*
 * Serves thumbnails as protobuf ThumbnailReply messages and turns exceptions from this
 * controller's handlers into protobuf error replies. The GET extracts the first thumbnail and
 * copies its timing into a Processing message with a protobuf Timestamp, then copies the first
 * input URI, sizes and image bytes into the reply. Frames, stitch and content type are set only
 * when present. The four listed exception types produce a 400 and all others a 500. Each error
 * gets a fresh trace ID that appears in both the log line and the returned message.
 */
package de.lanteno.me.controller;

import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import de.lanteno.me.exception.Exceptions;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.me.exception.IllegalOutputSettingException;
import de.lanteno.me.exception.InputItemNotFoundException;
import de.lanteno.me.metadata.ThumbnailGenerator;
import de.lanteno.me.resource.ApiErrorCode;
import de.lanteno.me.resource.Meta;
import de.lanteno.me.resource.Processing;
import de.lanteno.me.resource.Stitch;
import de.lanteno.me.resource.ThumbnailInputAndOutput;
import de.lanteno.me.resource.ThumbnailReply;
import de.lanteno.me.util.TraceIds;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/metadata")
public class ThumbnailProtobufController {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailProtobufController.class);

    private final ThumbnailGenerator thumbnailService;

    public ThumbnailProtobufController(ThumbnailGenerator thumbnailService) {
        this.thumbnailService = thumbnailService;
    }

    @Nonnull
    private static ThumbnailReply.Stitch toProtoStitch(@Nonnull Stitch stitch) {
        return switch (stitch) {
        case row -> ThumbnailReply.Stitch.ROW;
        case column -> ThumbnailReply.Stitch.COLUMN;
        };
    }

    /**
     * Shares its path with the byte-array GET of the thumbnail controller; the produces condition
     * routes requests accepting application/x-protobuf here.
     */
    @GetMapping(path = "/thumbnails", produces = ThumbnailProtobufController.PROTOBUF_CONTENT_TYPE)
    public ResponseEntity<ThumbnailReply> getThumbnailReply(ThumbnailInputAndOutput input) {
        final var thInput = input.toThumbnailInput();
        final var thOutput = input.toThumbnailOutput();
        final var item = this.thumbnailService.extractFirst(thInput, thOutput);
        final var reply = ThumbnailReply.newBuilder();

        final var ts = item.timing().start();
        // An Instant splits into whole epoch seconds and nanos, e.g. 1.5 s after the epoch gives
        // seconds 1 and nanos 500000000.
        final var startTs = Timestamp.newBuilder().setSeconds(ts.getEpochSecond()).setNanos(ts.getNano());
        final var metaProcessing = Processing.newBuilder();
        metaProcessing.setStart(startTs.build());
        metaProcessing.setDuration(item.timing().duration());
        reply
                .setMeta(Meta.newBuilder().setProcessing(metaProcessing.build()).build())
                .setUri(thInput.uri().getFirst())
                .setWidth(item.offset())
                .setHeight(item.length())
                .setData(ByteString.copyFrom(item.buffer()));
        if (thOutput.format() != null) {
            reply.setContentType(thOutput.format().toMediaType().toString());
        }
        // Optional fields are left unset when null, because protobuf builder setters reject null.
        if (item.segment() != null) {
            reply.setFrames(item.segment());
        }
        if (item.stitch() != null) {
            reply.setStitch(toProtoStitch(item.stitch()));
        }
        return ResponseEntities.created(reply.build());
    }

    /**
     * Handlers declared in a controller apply only to this controller's mappings; Spring picks the
     * closest matching exception type, so these four win over the catch-all below.
     */
    @ExceptionHandler({
            IllegalInputSettingException.class,
            IllegalArgumentException.class,
            IllegalOutputSettingException.class,
            InputItemNotFoundException.class
    })
    public ResponseEntity<ThumbnailReply> handleBadRequest(@Nonnull Exception e) {
        final var traceId = TraceIds.randomTraceId();
        log.warn("traceId [{}]: Bad request: {}", traceId, e.getMessage());
        return ThumbnailProtobufController.errorResponse(HttpStatus.BAD_REQUEST, e, traceId);
    }

    /**
     * Passing the exception as the last log argument records its stack trace as well as the
     * message.
     */
    @ExceptionHandler({ Exception.class })
    public ResponseEntity<ThumbnailReply> handleInternalError(@Nonnull Exception e) {
        final var traceId = TraceIds.randomTraceId();
        log.warn("traceId [{}]: Request failed because of an internal error: {}", traceId, e.getMessage(), e);
        return ThumbnailProtobufController.errorResponse(HttpStatus.INTERNAL_SERVER_ERROR, e, traceId);
    }

    private static ResponseEntity<ThumbnailReply> errorResponse(HttpStatus httpStatus, Throwable e, final String traceId) {
        // Known error codes send the message of the cause found by Exceptions.extractCause;
        // UNKNOWN_ERROR sends a fixed text, so the exception's own text is not returned.
        final var err = ApiErrorCode.fromError(e);
        final var errMessage = err != ApiErrorCode.UNKNOWN_ERROR ? Exceptions.extractCause(e).getMessage()
                : "Unknown error";
        // The same trace ID as in the log line is embedded, so a client's error message can be
        // matched to the server log.
        final var msg = TraceIds.withTraceId(errMessage, traceId);
        // The error reply carries only the error message, with no meta, URI or image data.
        return ResponseEntity.status(httpStatus)
                .body(ThumbnailReply.newBuilder()
                        .setError(de.lanteno.me.resource.Error.newBuilder()
                                .setCode(err.getErrorCode())
                                .setMessage(msg)
                                .build())
                        .build());
    }

    /**
     * Used by the produces condition of the GET mapping above.
     */
    public static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";
}
