/*
 * Caps on the number of requests and bytes, checked before each S3 request; -1 switches a cap off,
 * and unlimited() sets both caps to -1.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;

public record TransferLimits(int requestLimit, long transferLimit) {

    public static TransferLimits unlimited() {
        return new TransferLimits(-1, -1);
    }

    /**
     * Throws IllegalStateException when a total exceeds its cap, while a total equal to the cap
     * still passes; requestLimit 2 lets a check at 2 requests pass and fails at 3.
     */
    public void checkLimits(int requests, long bytes) {
        Preconditions.checkState(bytes <= this.transferLimit || this.transferLimit == -1,
                "Transfer limit exceeded (bytes: %s, maxBytes: %s)",
                bytes, this.transferLimit);
        Preconditions.checkState(requests <= this.requestLimit || this.requestLimit == -1,
                "Request limit exceeded (requests: %s, maxRequests: %s)",
                requests, this.requestLimit);
    }

    public int getRequestLimit() {
        return this.requestLimit;
    }

    public long getTransferLimit() {
        return this.transferLimit;
    }
}
