/*
 * Atomic running totals of requests sent and bytes requested, shared by one S3Content and every
 * channel opened from it, so concurrent channels can add to them without locking.
 */
package de.lanteno.s3;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class TransferCounter {

    private final AtomicInteger requestCount = new AtomicInteger();
    private final AtomicLong transferredBytes = new AtomicLong();

    int getRequestCount(){
        return this.requestCount.get();
    }

    long getTransferredBytes(){
        return this.transferredBytes.get();
    }

    void addRequests(int amount){
        this.requestCount.addAndGet(amount);
    }

    void addBytes(long amount){
        this.transferredBytes.addAndGet(amount);
    }
}
