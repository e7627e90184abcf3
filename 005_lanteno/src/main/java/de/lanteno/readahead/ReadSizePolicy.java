package de.lanteno.readahead;

import com.google.common.base.Preconditions;

public interface ReadSizePolicy {

    int chooseReadSize(long position, int bytesRequested, ReadContext context);

    /**
     * Stateless policies keep this null default; AdaptivePolicyImpl needs the context it creates
     * here.
     */
    default ReadContext newContext() {
        return null;
    }

    /**
     * With the fixed size policy we will try to read the
     * specified number of bytes regardless of how many bytes
     * are requested by the users of this class.
     *
     * @param bufferSize number of bytes to read ahead
     *
     * @return fixed policy
     */
    static ReadSizePolicy fixed2(final int bufferSize) {
        return new FixedPolicyImpl(bufferSize);
    }

    /**
     * threshold is a fraction in [0, 1]. maxBlockSize is not checked: zero or less lets the
     * largest block in the window decide the read size.
     */
    static ReadSizePolicy adaptive2(final float threshold, final int windowSize, final int maxBlockSize) {
        Preconditions.checkArgument(threshold >= 0 && threshold <= 1f);
        Preconditions.checkArgument(windowSize > 0);

        // Argument order follows the field order of AdaptivePolicyImpl, which differs from this
        // method's parameters.
        return new AdaptivePolicyImpl(threshold, maxBlockSize, windowSize);
    }

}
