/*
 * Keeps thread-safe running totals of requests made and bytes requested. A content object and its
 * channels share these totals and check them against request limits before each request.
 */
package de.lanteno.s3;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/* Transfer counters. */
class TransferCounters {

  private final AtomicInteger transferred = new AtomicInteger();
  private final AtomicLong bytesRead = new AtomicLong();
  
  int getRequests() {
    return transferred.get();
  }

  long getBytes() {
    return bytesRead.get();
  }

  /**
   * Atomic additions let several channels update the totals concurrently without locks.
   */
  void addRequests(int i) {
    transferred.addAndGet(i);
  }
  
  void addBytes(long delta) {
    bytesRead.addAndGet(delta);
  }
}
