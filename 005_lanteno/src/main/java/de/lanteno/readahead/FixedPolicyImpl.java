/*
 * Returns the configured size whatever the position, requested bytes or context are. It keeps no
 * context of its own, so the inherited newContext returns null.
 */
package de.lanteno.readahead;

import de.lanteno.content.ByteUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
class FixedPolicyImpl implements FixedPolicy {

    final int bufferSize;

    @Override
    public int chooseReadSize(long position, int bytesRequested, ReadContext context) {
        return bufferSize;
    }

    @Override
    public int getBufferSize() {
        return this.bufferSize;
    }

    @Override
    public String toString() {
        return String.format("fixed(bufferSize: %s)", ByteUnit.of(bufferSize).format(bufferSize, 2));
    }

}
