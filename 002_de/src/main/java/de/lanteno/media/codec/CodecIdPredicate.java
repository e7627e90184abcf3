/*
 * Guava predicate that accepts a descriptor whose id equals codecId; a descriptor with a null id
 * throws NullPointerException.
 */
package de.lanteno.media.codec;

import com.google.common.base.Predicate;

final class CodecIdPredicate implements Predicate<CodecDescriptor2> {

    final String codecId;

    CodecIdPredicate(String codecId) {
        this.codecId = codecId;
    }

    @Override
    public boolean apply(CodecDescriptor2 input) {
        return input.getId().equals(codecId);
    }

}
