/*
 * Callback contract for streamed data: consume returns whether more data is wanted, and fail or
 * finish ends the stream.
 */
package de.lanteno.readahead;

import java.nio.ByteBuffer;

interface ChunkSink {

  boolean consume(ByteBuffer dataChunk);

  void fail(Throwable err);

  void finish();

}
