/*
 * Sends an InputStream as a fixed-length HTTP entity that the client may send again when the
 * source stream supports mark and reset. isRepeatable reports that capability, and writeTo rewinds
 * the source to its mark on every send after the first.
 */
package de.lanteno.media.components.rest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatableInputStreamEntity extends InputStreamEntity {

    private static final Logger LOG = LoggerFactory.getLogger(RepeatableInputStreamEntity.class);

    private final InputStream stream;

    private boolean firstWrite = true;
    private IOException writeException;

    public RepeatableInputStreamEntity(final InputStream inputStream, final long length, final ContentType contentType) {
        super(new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
                // A markable stream stays open so that a later write can reset and resend it.
                if (!markSupported()) {
                    super.close();
                }
            }
        }, length, contentType);
        this.stream = inputStream;
        // Chunking is forced off here and in isChunked, so the given length is sent as the content
        // length.
        this.setChunked(false);
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return this.stream.markSupported();
    }

    @Override
    @SneakyThrows
    public void writeTo(OutputStream outputStream) {
        try {
            // The first send starts from the stream's current position; later sends call reset,
            // which rewinds to the stream's mark.
            if (!firstWrite && isRepeatable()) {
                stream.reset();
            }
            firstWrite = false;
            super.writeTo(outputStream);
        } catch (IOException e) {
            // Only the first IOException is kept, so every later failing send rethrows that
            // original cause rather than the newest one.
            if (writeException == null) {
                writeException = e;
            }
            throw writeException;
        }
    }

}
